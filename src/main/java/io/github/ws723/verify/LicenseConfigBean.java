/*
 * Spring binds the license.* properties into this bean. It holds the public keystore location and
 * password, the license file path and the login for the license page.
 */
package io.github.ws723.verify;

import lombok.Getter;
import lombok.Setter;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 证书配置（license.*）
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "license")
public class LicenseConfigBean {

    private String subject; //证书主题
    private String publicAlias; //公钥别名
    private String storePwd; //公钥库密码
    private String publicStorePath; //公钥库路径(classpath)
    private String licensePath; //证书文件路径
    private String username; //证书页面用户名
    private String password; //证书页面密码
    /**
     * Kept as a string, and it stays "false" when the property is absent.
     */
    private String debug = "false"; //是否打印调试信息

}
