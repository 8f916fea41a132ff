/*
 * A test-side issuer. It builds a LicenseContent for the configured subject, signs it with a key
 * from the private keystore on the test classpath, and overwrites the configured license file so
 * the application's verifier can load it. Callers choose the signing alias, the validity span from
 * now and the extra content. extras builds the custom-content shape the tests read back.
 */
package io.github.ws723;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import io.github.ws723.verify.LicenseConfigBean;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;

/**
 * 测试用签发方：用 privateKeys.keystore 签发证书并写入证书路径
 */
public class TestLicenses {

    public static final String ISSUER_KEY = "privateKey";
    /**
     * A signing alias other than the issuer key. The tests expect licenses signed with it to fail
     * the integrity check.
     */
    public static final String OTHER_KEY = "otherKey";
    /**
     * One day in milliseconds: 86,400,000.
     */
    public static final long DAY = 24 * 3600 * 1000L;

    /**
     * 签发有效期为 validMillis（可为负，即已过期）的证书，写入证书路径并返回其内容
     */
    public static byte[] write(LicenseConfigBean config, String alias, long validMillis, ExtraLicenseContent extra) throws Exception {
        DefaultLicenseParam param = new DefaultLicenseParam(config.getSubject(),
                Preferences.userNodeForPackage(TestLicenses.class),
                new DefaultKeyStoreParam(TestLicenses.class, "/privateKeys.keystore", alias, config.getStorePwd(), config.getStorePwd()),
                new DefaultCipherParam(config.getStorePwd()));
        LicenseContent content = new LicenseContent();
        content.setSubject(config.getSubject());
        content.setHolder(new X500Principal("CN=holder"));
        content.setIssuer(new X500Principal("CN=ws723"));
        content.setConsumerType("User");
        content.setConsumerAmount(1);
        content.setIssued(new Date());
        // Validity starts one day back, so a new license is already in force.
        content.setNotBefore(new Date(System.currentTimeMillis() - DAY));
        // For example, -DAY puts notAfter one day ago, so the license is expired when written.
        content.setNotAfter(new Date(System.currentTimeMillis() + validMillis));
        content.setExtra(extra);
        byte[] key = new LicenseManager(param) {
            // The empty validate lets create sign content that has already expired.
            @Override
            protected synchronized void validate(LicenseContent content) {
                // 签发方也写出已过期的证书
            }
        }.create(content);
        Files.write(new File(config.getLicensePath()).toPath(), key);
        return key;
    }

    public static ExtraLicenseContent extras(String maxCount) {
        ExtraLicenseContent extra = new ExtraLicenseContent();
        // Produces {extras={maxCount=...}}; both maps are immutable singletons.
        extra.setCustomContent(Collections.singletonMap("extras", Collections.singletonMap("maxCount", maxCount)));
        return extra;
    }

}
