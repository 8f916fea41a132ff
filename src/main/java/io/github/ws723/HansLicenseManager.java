/*
 * A LicenseManager whose cachelessVerify checks the installed license again on every call.
 */
package io.github.ws723;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

/**
 * 证书管理器，校验时不使用证书缓存
 */
public class HansLicenseManager extends LicenseManager {

    public HansLicenseManager(LicenseParam licenseParam) {
        super(licenseParam);
    }

    /**
     * 重新校验已安装的证书（签名、主题、有效期）
     */
    public LicenseContent cachelessVerify() throws Exception {
        // Re-reads the stored license key and verifies it with the notary, so the result reflects
        // the key as it is now.
        return verify(getLicenseKey(), getLicenseNotary());
    }

}
