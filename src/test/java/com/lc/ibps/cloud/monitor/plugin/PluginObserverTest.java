/*
 * Starts the application against jars built into plugins/ and checks which plugin beans get
 * registered and what is logged. Each test empties plugins/ first, but a test's jars stay in place
 * between its own context starts. Bean names follow plugin.json: a plain class name is registered
 * under its decapitalised simple name, an object entry under its beanId, and components found in
 * scanned packages under Spring's scanned-component names.
 */
package com.lc.ibps.cloud.monitor.plugin;

import static com.lc.ibps.cloud.monitor.PluginJars.build;
import static org.assertj.core.api.Assertions.assertThat;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.lc.ibps.cloud.monitor.MonitorApplication;
import com.lc.ibps.cloud.monitor.PluginJars;

/**
 * Captures standard output so the logged warnings can be asserted.
 */
@ExtendWith(OutputCaptureExtension.class)
class PluginObserverTest {

	@BeforeEach
	void clearPlugins() {
		PluginJars.clear();
	}

	@Test
	void loadsPluginBeansAtStart() throws Exception {
		// Only Scanned is compiled as a component, so it can be registered only by scanning the
		// declared package start.scan.
		build("sub/start.jar", "{\"name\":\"start\",\"classes\":[\"start.plugin.Listed\","
				+ "{\"className\":\"start.plugin.Mapped\",\"beanId\":\"mappedBean\"}],\"packages\":[\"start.scan\"]}",
				"start.plugin.Listed", "start.plugin.Mapped", "@start.scan.Scanned");
		try(ConfigurableApplicationContext context = SpringApplication.run(MonitorApplication.class)) {
			assertThat(context.getBean("listed").getClass().getName()).isEqualTo("start.plugin.Listed");
			assertThat(context.getBean("mappedBean").getClass().getName()).isEqualTo("start.plugin.Mapped");
			assertThat(context.getBean("scanned").getClass().getName()).isEqualTo("start.scan.Scanned");
		}
	}

	/**
	 * Starts the program in a JVM without the stand-in's flags, where addUrl cannot extend the system
	 * loader, and rewrites the jar once the program watches it: each load logs the bean of its class.
	 */
	@Test
	void loadsListedClassesWhereTheSystemLoaderIsNotExtended() throws Exception {
		File jar = build("plain.jar", "{\"name\":\"plain\",\"classes\":[\"plain.Listed\"]}", "plain.Listed");
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				MonitorApplication.class.getName(), "--logging.level.com.lc.ibps=debug").redirectErrorStream(true).start();
		// Kills the child after 100 s, which closes its output so readLine returns null and a hung
		// run cannot block the loop.
		CompletableFuture.delayedExecutor(100, TimeUnit.SECONDS).execute(process::destroyForcibly);
		int loads = 0;
		try(BufferedReader reader = process.inputReader()) {
			String line;
			// Stops after two loads, or when the child's output ends.
			while(loads < 2 && null != (line = reader.readLine())) {
				if(line.contains("The class[plain.Listed] bean is plain.Listed@")) {
					loads ++;
				} else if(line.contains("Finishing of load the ibps plugin.")) {
					// Rewrites the jar with its own bytes each time a load finishes, which is
					// expected to set off a second load.
					Files.write(jar.toPath(), Files.readAllBytes(jar.toPath()));
				}
			}
		} finally {
			// The child keeps running after the reads, so it is always killed here.
			process.destroyForcibly();
		}
		// Exactly two logged loads: one at start and one after the rewrite.
		assertThat(loads).isEqualTo(2);
	}

	@Test
	void warnsOfBadPluginDataAndLoadsTheRest(CapturedOutput output) throws Exception {
		// Each bad jar should log its own warning: no plugin.json, JSON that is not an object, no
		// classes attribute, and classes that is not an array.
		build("no-json.jar", null, "bad.none.NoJson");
		build("not-object.jar", "[1]", "bad.array.NotObject");
		build("no-classes.jar", "{\"name\":\"bad\"}", "bad.plain.NoClasses");
		build("classes-not-array.jar", "{\"name\":\"bad\",\"classes\":\"bad.text.Text\"}", "bad.text.Text");
		// The missing class is listed before the present one, so a missing class must not stop the
		// rest of the list from loading.
		build("good.jar", "{\"name\":\"good\",\"classes\":[\"good.Missing\",\"good.Loaded\"]}", "good.Loaded");
		try(ConfigurableApplicationContext context = SpringApplication.run(MonitorApplication.class)) {
			assertThat(context.containsBean("loaded")).isTrue();
		}
		// Each message is matched as a substring of the captured log.
		assertThat(output.getOut()).contains("no-json.jar is not found.", "not-object.jar is not a json object string.",
				"no-classes.jar has not the attribue of 'name' or 'classes'.",
				"classes-not-array.jar has not the array attribue of 'classes'.", "The class[good.Missing] is not found!");
	}

	@Test
	void scansDerivedPackagesOnlyWhenNoJarDeclaresAny() throws Exception {
		// No packages are declared, so Derived can be registered only through packages derived
		// from the jar itself.
		build("derived.jar", "{\"name\":\"derived\",\"classes\":[]}", "@derived.scan.Derived");
		try(ConfigurableApplicationContext context = SpringApplication.run(MonitorApplication.class)) {
			assertThat(context.containsBean("derived")).isTrue();
		}
		build("declared.jar", "{\"name\":\"declared\",\"classes\":[],\"packages\":[\"declared.scan\"]}", "@declared.scan.Declared");
		try(ConfigurableApplicationContext context = SpringApplication.run(MonitorApplication.class)) {
			assertThat(context.containsBean("declared")).isTrue();
			// derived.jar is still present, yet once any jar declares packages its package is not
			// derived and scanned.
			assertThat(context.containsBean("derived")).isFalse();
		}
	}
}
