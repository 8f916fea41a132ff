/*
 * Drives the license page's HTTP endpoints through MockMvc. Logging in with the configured user
 * returns a token, which deviceInfo and update then require. The tests run in the same JVM as the
 * application and share AESUtil and its key, so they can also build their own tokens. They check
 * the page forward, login refusals, token errors, the device info payload with and without a
 * license, and that an uploaded license is installed or refused.
 */
package io.github.ws723.verify;

import static io.github.ws723.TestLicenses.DAY;
import static io.github.ws723.TestLicenses.ISSUER_KEY;
import static io.github.ws723.TestLicenses.OTHER_KEY;
import static io.github.ws723.TestLicenses.extras;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.github.ws723.TestLicenses;
import io.github.ws723.example.ExampleApplication;
import io.github.ws723.util.AESUtil;

import java.io.File;
import java.text.SimpleDateFormat;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class LicenseControllerTest {

    @Autowired
    private DefaultLicenseVerifier verifier;
    @Autowired
    private LicenseConfigBean config;
    @Autowired
    private MockMvc mvc;

    private ResultActions postJson(String path, String json) throws Exception {
        return mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /**
     * Logs in with admin/admin123, which must match the configured page login, and returns the
     * token from the content field.
     */
    private String login() throws Exception {
        String body = postJson("/license/v1/valid", "{\"username\":\"admin\",\"password\":\"admin123\"}")
                .andExpect(jsonPath("$.code").value(200)).andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.content");
    }

    private ResultActions deviceInfo(String token) throws Exception {
        return postJson("/license/v1/deviceInfo", "{\"token\":\"" + token + "\"}");
    }

    @Test
    void pageIsServed() throws Exception {
        // /show forwards to the static page, and that page refers to the valid endpoint.
        mvc.perform(get("/license/v1/show")).andExpect(forwardedUrl("/license/v1/index.html"));
        mvc.perform(get("/license/v1/index.html")).andExpect(status().isOk())
                .andExpect(content().string(containsString("/license/v1/valid")));
    }

    @Test
    void loginNeedsConfiguredUser() throws Exception {
        // A missing password, and on the next line a missing username, each give -1.
        postJson("/license/v1/valid", "{\"password\":\"admin123\"}").andExpect(jsonPath("$.code").value(-1));
        postJson("/license/v1/valid", "{\"username\":\"admin\"}").andExpect(jsonPath("$.code").value(-1));
        postJson("/license/v1/valid", "{\"username\":\"admin\",\"password\":\"wrong\"}")
                .andExpect(jsonPath("$.code").value(-1)).andExpect(jsonPath("$.message").value("用户名或密码错误"));
        // A real login token is accepted.
        deviceInfo(login()).andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void deviceInfoNeedsValidToken() throws Exception {
        // A body with no token gives -1.
        postJson("/license/v1/deviceInfo", "{}").andExpect(jsonPath("$.code").value(-1));
        // A fixed string cannot carry a valid GCM tag for this run's generated key, so decryption
        // fails and the code is -999.
        deviceInfo("bm90LWEtdG9rZW4=").andExpect(jsonPath("$.code").value(-999));
        // A token whose plaintext is a millisecond time one second in the past must be reported as
        // expired.
        deviceInfo(AESUtil.encrypt(System.currentTimeMillis() - 1000 + "")).andExpect(jsonPath("$.code").value(-999))
                .andExpect(jsonPath("$.message").value("登录过期"));

        TestLicenses.write(config, ISSUER_KEY, DAY, extras("10"));
        verifier.reSet();
        // The expected text formats notAfter with the pattern the response is expected to use.
        String expiredTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(verifier.getLicenseContent().getNotAfter());
        // maxCount comes from the license extras, and sn carries the SnVo fields.
        deviceInfo(login()).andExpect(jsonPath("$.content.maxCount").value("10"))
                .andExpect(jsonPath("$.content.expiredTime").value(expiredTime))
                .andExpect(jsonPath("$.content.sn.cupId").isNotEmpty());

        new File(config.getLicensePath()).delete();
        verifier.reSet();
        // Without a license, the expiry field carries an error text instead of a date.
        deviceInfo(login()).andExpect(jsonPath("$.content.expiredTime", startsWith("License未正确安装:")));
    }

    @Test
    void updateInstallsUploadedLicence() throws Exception {
        byte[] good = TestLicenses.write(config, ISSUER_KEY, DAY, extras("10"));
        // The file is left holding the forged license, so reSet leaves the application unlicensed
        // and the guard answers 3003.
        byte[] forged = TestLicenses.write(config, OTHER_KEY, DAY, extras("10"));
        verifier.reSet();
        mvc.perform(get("/anything")).andExpect(jsonPath("$.code").value(3003));

        String token = login();
        // Uploads the license as multipart field "file", with the token as a form parameter.
        mvc.perform(multipart("/license/v1/update").file(new MockMultipartFile("file", good)).param("token", token))
                .andExpect(jsonPath("$.code").value(200));
        // A good upload takes effect at once: requests now pass the guard.
        mvc.perform(get("/anything")).andExpect(status().isNotFound());

        mvc.perform(multipart("/license/v1/update").file(new MockMultipartFile("file", forged)).param("token", token))
                .andExpect(jsonPath("$.code").value(-1))
                .andExpect(jsonPath("$.message").value("证书错误:GenericCertificateIntegrityException"));
        // A refused upload leaves the application unlicensed again.
        mvc.perform(get("/anything")).andExpect(jsonPath("$.code").value(3003));
    }

}
