/*
 * Exercises the verifier against real license files in a full Spring context. Each case writes a
 * license with TestLicenses, reloads it, and checks either the content installed or the error
 * recorded. The verifier, the license file and the mocked CustomLicenseVerifier are shared across
 * cases, so every case installs its own license first. The cases cover forged and expired
 * licenses, machine binding, custom refusal, the request guard and the scheduled check.
 */
package io.github.ws723.verify;

import static io.github.ws723.TestLicenses.DAY;
import static io.github.ws723.TestLicenses.ISSUER_KEY;
import static io.github.ws723.TestLicenses.OTHER_KEY;
import static io.github.ws723.TestLicenses.extras;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.github.ws723.ExtraLicenseContent;
import io.github.ws723.TestLicenses;
import io.github.ws723.example.ExampleApplication;
import io.github.ws723.util.SerialNumberUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class DefaultLicenseVerifierTest {

    @Autowired
    private DefaultLicenseVerifier verifier;
    @Autowired
    private LicenseConfigBean config;
    @Autowired
    private MockMvc mvc;
    @MockBean
    private CustomLicenseVerifier customLicenseVerifier;

    private boolean install(String alias, long validMillis, ExtraLicenseContent extra) throws Exception {
        TestLicenses.write(config, alias, validMillis, extra);
        // Cleared first so that a message left by an earlier case cannot satisfy later assertions.
        verifier.errorMsg = "";
        verifier.reSet();
        // Installed means the verifier now holds license content.
        return null != verifier.getLicenseContent();
    }

    @Test
    void goodLicenceInstalls() throws Exception {
        assertTrue(install(ISSUER_KEY, DAY, extras("10")));
        // The custom content reads back as a nested map: extras, then maxCount.
        assertEquals("10", verifier.getCustomLicenseContent().get("extras").get("maxCount"));
        assertNotNull(verifier.getLicenseParam());
    }

    @Test
    void forgedOrExpiredLicenceIsRefused() throws Exception {
        assertFalse(install(OTHER_KEY, DAY, extras("10")));
        // For a signature failure, errorMsg holds the exception's simple name; for expiry it holds
        // the library's message key.
        assertEquals("GenericCertificateIntegrityException", verifier.errorMsg);
        assertFalse(install(ISSUER_KEY, -DAY, extras("10")));
        assertEquals("exc.licenseHasExpired", verifier.errorMsg);
        // A failed install leaves no custom content behind.
        assertNull(verifier.getCustomLicenseContent());
    }

    @Test
    void licenceIsBoundToThisMachine() throws Exception {
        ExtraLicenseContent extra = extras("10");
        extra.setIpCheck(true);
        // An address this machine is not expected to have, so the IP check must refuse.
        extra.setIpAddress(Collections.singleton("203.0.113.7"));
        assertFalse(install(ISSUER_KEY, DAY, extra));
        assertEquals("IP地址未获授权！", verifier.errorMsg);

        extra = extras("10");
        extra.setMacCheck(true);
        extra.setMacAddress(Collections.singleton("0A-1B-2C-3D-4E-5F"));
        assertFalse(install(ISSUER_KEY, DAY, extra));
        assertEquals("mac地址未获授权！", verifier.errorMsg);

        extra = extras("10");
        extra.setCpuCheck(true);
        extra.setCpuSerial("another-cpu");
        assertFalse(install(ISSUER_KEY, DAY, extra));
        assertEquals("CPU序列号未获授权！", verifier.errorMsg);

        // 绑定本机的证书通过
        SerialNumberUtil.SnVo sn = SerialNumberUtil.getAllSn();
        extra.setIpCheck(true);
        // Copied into sets because the extra content takes sets.
        extra.setIpAddress(new HashSet<>(LicenseExtraContentHunter.getIpAddress()));
        extra.setMacCheck(true);
        extra.setMacAddress(new HashSet<>(LicenseExtraContentHunter.getMacAddresses()));
        extra.setCpuSerial(sn.getCupId());
        extra.setDiskCheck(true);
        extra.setDiskSerial(sn.getDiskId());
        extra.setBoardCheck(true);
        extra.setMainBoardSerial(sn.getMainboard());
        assertTrue(install(ISSUER_KEY, DAY, extra));
    }

    @Test
    void customVerifierCanRefuse() throws Exception {
        // Any exception from the custom verifier refuses the license, and its message becomes
        // errorMsg.
        doThrow(new IllegalStateException("自定义校验失败")).when(customLicenseVerifier).customVerify(any());
        assertFalse(install(ISSUER_KEY, DAY, extras("10")));
        assertEquals("自定义校验失败", verifier.errorMsg);
    }

    @Test
    void requestsAreGuardedWhileUnlicensed() throws Exception {
        assertFalse(install(OTHER_KEY, DAY, extras("10")));
        // While unlicensed, even an unmapped path gets the 3003 JSON from the interceptor.
        mvc.perform(get("/anything")).andExpect(jsonPath("$.code").value(3003))
                .andExpect(jsonPath("$.message").value("证书校验失败"));
        // The login endpoint is not blocked: it answers an empty body with its own code, -1.
        mvc.perform(post("/license/v1/valid").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.code").value(-1));

        assertTrue(install(ISSUER_KEY, DAY, extras("10")));
        // Once licensed, the request gets past the guard and, with no handler, returns 404.
        mvc.perform(get("/anything")).andExpect(status().isNotFound());
    }

    @Test
    void scheduledCheckInstallsNewFileAndDropsLapsedLicence() throws Exception {
        // With no file present, reSet leaves the verifier unlicensed.
        new File(config.getLicensePath()).delete();
        verifier.reSet();
        assertNull(verifier.getLicenseContent());
        TestLicenses.write(config, ISSUER_KEY, DAY, extras("10"));
        // The scheduled check picks up a license file that appeared after the last load.
        verifier.sheduleVerifyLicense();
        assertNotNull(verifier.getLicenseContent());

        assertTrue(install(ISSUER_KEY, 1500, extras("10")));
        // 1500 ms of validity plus a 2000 ms sleep puts notAfter 500 ms in the past, so the next
        // scheduled check must drop the license.
        Thread.sleep(2000);
        verifier.sheduleVerifyLicense();
        assertNull(verifier.getLicenseContent());
    }

}
