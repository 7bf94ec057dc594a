package com.x.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans com.x, so the beans of com.x.configure.prometheus are found.
 */
@SpringBootApplication(scanBasePackages = "com.x")
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

}
