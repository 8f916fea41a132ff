/*
 * Hook for an application-supplied second check, called with the license's extra content after the
 * built-in hardware checks pass.
 */
package io.github.ws723.verify;

import io.github.ws723.ExtraLicenseContent;

import java.util.Map;

public interface CustomLicenseVerifier {

    /**
     * 自定义二次校验方法
     *
     * @return License扩展内容
     */
    public Map<String, Map<String, String>> customVerify(ExtraLicenseContent extraLicenseContent);
}
