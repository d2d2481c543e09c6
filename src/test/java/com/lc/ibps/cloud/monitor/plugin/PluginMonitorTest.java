/*
 * Runs the whole application and checks that a plugin jar added to plugins/ after start-up, and
 * later rewritten, is loaded without a restart. The jar is built only once the context runs, so
 * its bean can come only from the running monitor.
 */
package com.lc.ibps.cloud.monitor.plugin;

import static org.awaitility.Awaitility.await;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import com.lc.ibps.cloud.monitor.MonitorApplication;
import com.lc.ibps.cloud.monitor.PluginJars;

class PluginMonitorTest {

	/**
	 * Waits on the monitor's own 30 s poll, once for the new jar and once for the rewritten one.
	 */
	@Test
	void loadsNewAndChangedJarsWhileRunning() throws Exception {
		PluginJars.clear();
		try(ConfigurableApplicationContext context = SpringApplication.run(MonitorApplication.class)) {
			// The bean is looked up as "live", the decapitalised simple name of the listed class.
			File jar = PluginJars.build("live.jar", "{\"name\":\"live\",\"classes\":[\"live.plugin.Live\"]}", "live.plugin.Live");
			await().atMost(40, TimeUnit.SECONDS).until(() -> context.containsBean("live"));
			Object first = context.getBean("live");

			Files.write(jar.toPath(), Files.readAllBytes(jar.toPath()));
			// Compared by identity: a reload must yield a new bean instance.
			await().atMost(40, TimeUnit.SECONDS).until(() -> context.getBean("live") != first);
		}
	}
}
