/*
 * Starts a Spring Boot application that scans all of io.github.ws723, so the license components
 * are registered. Both test classes use it as their context.
 */
package io.github.ws723.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：扫描 io.github.ws723 即接入证书校验
 */
@SpringBootApplication(scanBasePackages = "io.github.ws723")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
