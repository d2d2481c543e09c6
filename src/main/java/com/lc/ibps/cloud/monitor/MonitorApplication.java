/*
 * Starts the Spring Boot application, scanning every package under com.lc.ibps, so components such
 * as envUtil are registered too.
 */
package com.lc.ibps.cloud.monitor;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 *
 */
@SpringBootApplication(scanBasePackages = "com.lc.ibps")
public class MonitorApplication {

	public static void main(String[] args) {
		SpringApplication.run(MonitorApplication.class, args);
	}
}
