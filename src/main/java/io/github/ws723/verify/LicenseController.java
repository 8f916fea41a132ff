/*
 * Serves the license page and three JSON endpoints under license/v1. /valid checks the configured
 * username and password and returns an AES-encrypted expiry timestamp as a token. /deviceInfo and
 * /update decrypt that token and reject it once its time has passed. /deviceInfo reports the
 * licensed maxCount, the expiry date and the hardware serials. /update writes an uploaded file to
 * the license path and reinstalls it through DefaultLicenseVerifier. Code 200 means success, -1
 * means missing or wrong input, and -999 means a token problem.
 */
package io.github.ws723.verify;

import de.schlichtherle.license.LicenseContent;

import io.github.ws723.util.AESUtil;
import io.github.ws723.util.SerialNumberUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping({"license/v1"})
public class LicenseController {

    @Autowired
    private DefaultLicenseVerifier verifier;

    @Autowired
    private LicenseConfigBean configBean;

    // Every mapped path returns the same static page view.
    @GetMapping({"", "/show", "/login", "main"})
    public String license() {
        return "/license/v1/index.html";
    }

    @ResponseBody
    @PostMapping("/valid")
    public Map<String, Object> valid(@RequestBody Map<String, String> params) throws Exception {
        Map<String, Object> result = new HashMap<>();

        String username = params.get("username");
        String password = params.get("password");
        if (StringUtils.isBlank(username)) {
            result.put("code", -1);
            result.put("message", "用户名不能未空");
            return result;
        }
        if (StringUtils.isBlank(password)) {
            result.put("code", -1);
            result.put("message", "密码不能未空");
            return result;
        }
        if (StringUtils.equals(username, configBean.getUsername()) && StringUtils.equals(password, configBean.getPassword())) {
            result.put("code", 200);
            // token 为加密后的过期时间（30分钟后）
            result.put("content", AESUtil.encrypt(System.currentTimeMillis() + 1800000L + ""));

        } else {
            result.put("code", -1);
            result.put("message", "用户名或密码错误");
        }


        return result;
    }

    @ResponseBody
    @PostMapping("/deviceInfo")
    public Map<String, Object> deviceInfo(@RequestBody Map<String, String> params) throws Exception {
        Map<String, Object> result = new HashMap<>();
        Map<String, Object> content = new HashMap<>();
        String token = params.get("token");
        if (StringUtils.isBlank(token)) {
            result.put("code", -1);
            result.put("message", "参数缺失");
            return result;
        }
        try {
            String t = AESUtil.decrypt(token);
            if (null == t) {
                result.put("code", -999);
                result.put("message", "无效token");
                return result;
            }
            // A token holding 1700001800000 is accepted up to that millisecond and rejected from
            // 1700001800001 on.
            if (Long.valueOf(t) < System.currentTimeMillis()) {
                result.put("code", -999);
                result.put("message", "登录过期");
                return result;
            }
        } catch (Exception e){
            e.printStackTrace();
            result.put("code", -999);
            result.put("message", "无效token");
            return result;
        }
        // Null means no verified license, so maxCount is 0; otherwise the string under maxCount in
        // the extras group is passed through.
        Map<String, Map<String, String>> licenseContent = verifier.getCustomLicenseContent();
        if(null == licenseContent){
            content.put("maxCount", 0);
        }else {
            content.put("maxCount", licenseContent.get("extras").get("maxCount"));
        }

        LicenseContent license = verifier.getLicenseContent();
        if(null == license){
            // Without an installed license, the expiry field carries the last error text instead
            // of a date.
            content.put("expiredTime", "License未正确安装:"+verifier.errorMsg);
        }else {
            // notAfter is formatted in the server's default time zone.
            content.put("expiredTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(license.getNotAfter()));
        }
        content.put("sn", SerialNumberUtil.getAllSn());

        result.put("code", 200);
        result.put("content", content);
        return result;
    }

    @ResponseBody
    @PostMapping("/update")
    public Map<String, Object> update(@RequestParam("file") MultipartFile file, @RequestParam(value = "token", required = false) String token) throws Exception {
        Map<String, Object> result = new HashMap<>();
        if (StringUtils.isBlank(token)) {
            result.put("code", -1);
            result.put("message", "参数缺失");
            return result;
        }
        try {
            String t = AESUtil.decrypt(token);
            if (null == t) {
                result.put("code", -999);
                result.put("message", "无效token");
                return result;
            }
            if (Long.valueOf(t) < System.currentTimeMillis()) {
                result.put("code", -999);
                result.put("message", "登录过期");
                return result;
            }
        } catch (Exception e){
            e.printStackTrace();
            result.put("code", -999);
            result.put("message", "无效token");
            return result;
        }
        // Writes the upload over the file at licensePath, which reSet then uninstalls and
        // reinstalls.
        file.transferTo(new File(configBean.getLicensePath()));
        verifier.reSet();
        // Success is judged by getLicenseContent being non-null, which holds only while
        // licenseIsInstall is true; the boolean returned by reSet is not used.
        if (null == verifier.getLicenseContent()) {
            result.put("code", -1);
            result.put("message", "证书错误:"+verifier.errorMsg);
            return result;
        } else {
            result.put("code", 200);
            return result;
        }
    }
}
