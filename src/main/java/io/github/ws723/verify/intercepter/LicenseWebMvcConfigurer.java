/*
 * Registers a Spring MVC interceptor that checks the license through the injected verifier on
 * every request path, except the error page and the license endpoints, so those stay reachable
 * when a check fails.
 */
package io.github.ws723.verify.intercepter;

import io.github.ws723.verify.DefaultLicenseVerifier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
public class LicenseWebMvcConfigurer extends WebMvcConfigurerAdapter {


    /**
     * Injected by Spring and handed to the interceptor, so it must be set before addInterceptors
     * runs.
     */
    @Autowired
    private DefaultLicenseVerifier verifier;


    @Bean
    public LicenseWebMvcConfigurer getInterfaceAuthCheckInterceptor() {
        return new LicenseWebMvcConfigurer();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new LicenseInterceptor(verifier))
                .addPathPatterns("/**")
                .excludePathPatterns("/error")
                .excludePathPatterns("/license/v1/**")
                .excludePathPatterns("/license/v1/show")
                .excludePathPatterns("/license/v1/valid")
                .excludePathPatterns("/license/v1/update")
                .excludePathPatterns("/license/v1/deviceInfo");
    }


}
