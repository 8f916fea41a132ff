/*
 * Installs the license file at startup, checks its signature and the hardware bindings in its
 * extra content, then re-checks it every five minutes. applicationInitLicenseVerify builds the
 * TrueLicense parameters, gets a manager, installs the file and calls verify. verify runs
 * cachelessVerify, then extraVerify, then the optional CustomLicenseVerifier. Success sets
 * licenseIsInstall; any exception clears it and stores the message in errorMsg. The getters return
 * values only while licenseIsInstall is true, so after a failure callers see null.
 */
package io.github.ws723.verify;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.KeyStoreParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseParam;

import io.github.ws723.ExtraLicenseContent;
import io.github.ws723.HansLicenseManager;
import io.github.ws723.LicenseManagerHolder;
import io.github.ws723.util.SerialNumberUtil;
import io.github.ws723.verify.intercepter.LicenseWebMvcConfigurer;

import java.io.File;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * 默认证书验证校验
 * 包含安装、数据有效性校验
 */
@Component
@Slf4j
@EnableScheduling
@Import({LicenseWebMvcConfigurer.class, LicenseConfigBean.class})
public class DefaultLicenseVerifier {

    // Supplies the debug flag, the license and keystore paths, the alias, the store password and
    // the subject.
    @Autowired
    private LicenseConfigBean configBean;

    private LicenseParam licenseParam;
    private LicenseContent licenseContent;
    private HansLicenseManager licenseManager;


    @Autowired
    private ApplicationContext applicationContext;
    // Optional: when no bean implements CustomLicenseVerifier, this stays null and verify skips
    // the custom step.
    @Autowired(required = false)
    private CustomLicenseVerifier customLicenseVerifier;


    // 相关参数的存在状态
    private Map<String, Map<String, String>> customLicenseContent;
    // Gates the three getters. It is set true in extraVerify and verify, and every catch block
    // sets it back to false, so it ends false whenever installation or verification throws.
    private boolean licenseIsInstall;
    // Holds the last failure text: the exception message or, if that is null, the exception's
    // simple class name. It stays empty until the first failure and is not cleared when a later
    // check succeeds.
    public String errorMsg = "";

    // Uninstalls only when a license is marked installed, then reruns the startup path. It returns
    // false only if uninstall throws, because applicationInitLicenseVerify catches its own errors;
    // callers therefore check getLicenseContent to learn whether the new file took.
    public boolean reSet() {
        try {
            if (licenseIsInstall) {
                if (configBean.getDebug().equals("true"))
                    log.info("正在卸载原有授权证书");
                licenseManager.uninstall();
                licenseIsInstall = Boolean.FALSE;
            }
            applicationInitLicenseVerify();
            return true;
        } catch (Exception e) {
            if (configBean.getDebug().equals("true")) e.printStackTrace();
            return false;
        }
    }

    /**
     * 服务启动后执行，安装并校验证书
     */
    @PostConstruct
    private void applicationInitLicenseVerify() {
        try {
            // Gathers the hardware serials with the debug flag; this result is discarded, and
            // extraVerify gathers them again.
            SerialNumberUtil.getAllSn(configBean.getDebug().equals("true"));

            if (configBean.getDebug().equals("true")) log.info("正在安装证书...");
            // The parameters must exist before the holder is asked for a manager, because the
            // manager is built from them.
            this.createLicenseParam();
            licenseManager = LicenseManagerHolder.getUtryLicenseManager(licenseParam);

            // Reads the file at licensePath; a missing or invalid file throws, and the catch below
            // records the failure.
            licenseManager.install(new File(configBean.getLicensePath()));
            verify();
        } catch (Exception e) {

            if (configBean.getDebug().equals("true")) {
                log.error("应用未正确授权！e:{}", e.getMessage(), e);
            }
            // For example, a LicenseContentException with the message "IP地址未获授权！" is stored as
            // that text. An exception whose message is null is stored as its class name, such as
            // NullPointerException.
            errorMsg = StringUtils.defaultString(e.getMessage(), e.getClass().getSimpleName());
            licenseIsInstall = Boolean.FALSE;
        }

    }

    /**
     * 设置证书校验参数
     */
    private void createLicenseParam() {
        // The class serves as the resource base for the public keystore path. The store password
        // is used both for the keystore and for the cipher, and the key password is null.
        Class<DefaultLicenseVerifier> clazz = DefaultLicenseVerifier.class;
        Preferences preferences = Preferences.userNodeForPackage(clazz);
        CipherParam cipherParam = new DefaultCipherParam(configBean.getStorePwd());
        KeyStoreParam publicStoreParam = new DefaultKeyStoreParam(clazz, configBean.getPublicStorePath(),
                configBean.getPublicAlias(), configBean.getStorePwd(), null);
        licenseParam = new DefaultLicenseParam(configBean.getSubject(), preferences, publicStoreParam, cipherParam);
    }

    private LicenseContent verify() throws Exception {
        // cachelessVerify re-checks the installed license on every call, so the scheduled job
        // notices expiry.
        LicenseContent licenseContent = licenseManager.cachelessVerify();
        this.licenseContent = licenseContent;
        // Throws LicenseContentException when a hardware binding does not match;
        // this.licenseContent has already been replaced by then.
        ExtraLicenseContent extraLicenseContent = extraVerify(licenseContent);
        customLicenseContent = extraLicenseContent.getCustomContent();
        licenseIsInstall = Boolean.TRUE;
        if (configBean.getDebug().equals("true")) log.info("证书基础校验规则通过！");
        // 执行自定义校验！
        if (null != customLicenseVerifier) {
            customLicenseVerifier.customVerify(extraLicenseContent);
            if (configBean.getDebug().equals("true")) log.info("证书自定义校验通过！");
        }
        return licenseContent;
    }

    /**
     * 校验扩展内容
     */
    private ExtraLicenseContent extraVerify(LicenseContent licenseContent) throws Exception {
        // The license must have been created with an ExtraLicenseContent as its extra, otherwise
        // this cast throws.
        ExtraLicenseContent extraContent = (ExtraLicenseContent) licenseContent.getExtra();
        SerialNumberUtil.SnVo snVo = SerialNumberUtil.getAllSn(configBean.getDebug().equals("true"));


        customLicenseContent = extraContent.getCustomContent();
        licenseIsInstall = Boolean.TRUE;

        if (extraContent.isIpCheck()) {
            boolean ipVerify = false;
            for (String ip : LicenseExtraContentHunter.getIpAddress()) {
                if (extraContent.getIpAddress().contains(ip)) {
                    ipVerify = true;
                    break;
                }
            }
            if (!ipVerify) {
                throw new LicenseContentException("IP地址未获授权！");
            }
        }
        if (extraContent.isMacCheck()) {
            boolean macVerify = false;
            for (String mac : LicenseExtraContentHunter.getMacAddresses()) {
                if (extraContent.getMacAddress().contains(mac)) {
                    macVerify = true;
                    break;
                }
            }
            if (!macVerify) {
                throw new LicenseContentException("mac地址未获授权！");
            }
        }
        // CPU, disk and mainboard each require a case-insensitive match of a single serial, so
        // ABC123 matches abc123.
        if (extraContent.isCpuCheck()) {
            if (!snVo.getCupId().equalsIgnoreCase(extraContent.getCpuSerial())) {
                throw new LicenseContentException("CPU序列号未获授权！");
            }
        }
        if (extraContent.isDiskCheck()) {
            if (!snVo.getDiskId().equalsIgnoreCase(extraContent.getDiskSerial())) {
                throw new LicenseContentException("硬盘序列号未获授权！");
            }
        }
        if (extraContent.isBoardCheck()) {
            if (!snVo.getMainboard().equalsIgnoreCase(extraContent.getMainBoardSerial())) {
                throw new LicenseContentException("主板序列号未获授权！");
            }
        }

        return extraContent;
    }

    // Returns null unless the last install or verify succeeded; LicenseController reads this to
    // decide maxCount.
    public Map<String, Map<String, String>> getCustomLicenseContent() {
        if (licenseIsInstall) {
            return customLicenseContent;
        } else {
            return null;
        }
    }

    public LicenseParam getLicenseParam() {
        if (licenseIsInstall) {
            return licenseParam;
        } else {
            return null;
        }
    }

    public LicenseContent getLicenseContent() {
        if (licenseIsInstall) {
            return licenseContent;
        } else {
            return null;
        }
    }

    // Fires at second 0 of every fifth minute (00, 05, 10 and so on). An installed license is only
    // re-verified, while an uninstalled one goes through full installation again, so a valid file
    // placed at licensePath is picked up on the next run.
    @Scheduled(cron = "0 0/5 * * * ?")
    public void sheduleVerifyLicense() {
        try {
            if (licenseIsInstall) {
                verify();
            } else {
                applicationInitLicenseVerify();
            }
            if (configBean.getDebug().equals("true")) {
                log.info("定时校验证书通过！");
            }
        } catch (Exception e) {
            if (configBean.getDebug().equals("true")) {
                log.error("证书授权失败！e:{}", e.getMessage(), e);
            }
            errorMsg = StringUtils.defaultString(e.getMessage(), e.getClass().getSimpleName());
            licenseIsInstall = Boolean.FALSE;
        }
    }

}
