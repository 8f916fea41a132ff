/*
 * A Spring MVC interceptor that passes a request only while the verifier holds installed license
 * content. Otherwise it writes a JSON body with the LICENSE_VERIFY_FAIL code and message and stops
 * the chain.
 */
package io.github.ws723.verify.intercepter;

import io.github.ws723.base.ErrorEnum;
import io.github.ws723.verify.DefaultLicenseVerifier;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 未正确安装证书时拒绝请求
 */
public class LicenseInterceptor implements HandlerInterceptor {

    private final DefaultLicenseVerifier verifier;

    public LicenseInterceptor(DefaultLicenseVerifier verifier) {
        this.verifier = verifier;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (null != verifier.getLicenseContent()) {
            return true;
        }
        // LinkedHashMap keeps code before message in the JSON output.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", ErrorEnum.LICENSE_VERIFY_FAIL.getCode());
        result.put("message", ErrorEnum.LICENSE_VERIFY_FAIL.getMessage());
        response.setCharacterEncoding("UTF-8");
        // The HTTP status is left as it is, so clients must read the code field.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write(new ObjectMapper().writeValueAsString(result));
        // Returning false means the handler never runs.
        return false;
    }

}
