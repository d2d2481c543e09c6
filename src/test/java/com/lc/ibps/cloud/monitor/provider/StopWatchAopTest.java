/*
 * Starts the application with aop.stopwatch.open set on or off and checks the captured log for the
 * timing lines written around DemoProvider's methods, including when a method throws.
 */
package com.lc.ibps.cloud.monitor.provider;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import com.lc.ibps.cloud.monitor.MonitorApplication;

@ExtendWith(OutputCaptureExtension.class)
class StopWatchAopTest {
	/**
	 * A regular expression used both for matching and for splitting; the dots of the class name
	 * are unescaped and so match any character.
	 */
	private final static String HELLO = "== " + DemoProvider.class.getName() + ".hello used \\d+ ms\\.";

	private static ConfigurableApplicationContext start(String open) {
		// Debug logging for com.lc.ibps is turned on next to the switch, as the assertions read
		// timing lines from the captured output.
		return SpringApplication.run(MonitorApplication.class, "--aop.stopwatch.open=" + open, "--logging.level.com.lc.ibps=debug");
	}

	@Test
	void timesProviderCalls(CapturedOutput output) {
		try(ConfigurableApplicationContext context = start("true")) {
			context.getBean(DemoProvider.class).hello();
		}
		assertThat(output.getOut()).containsPattern(HELLO);
	}

	@Test
	void timesNothingWhenNotOpen(CapturedOutput output) {
		try(ConfigurableApplicationContext context = start("false")) {
			context.getBean(DemoProvider.class).hello();
		}
		assertThat(output.getOut()).doesNotContain(" used ");
	}

	@Test
	void timesAThrowingCallOnceAndLeavesNoWatch(CapturedOutput output) {
		try(ConfigurableApplicationContext context = start("true")) {
			DemoProvider provider = context.getBean(DemoProvider.class);
			assertThatIllegalStateException().isThrownBy(provider::fail);
			provider.hello();
		}
		// Splitting with limit -1 keeps trailing empty pieces, so exactly one match gives two
		// pieces: "a X b" split on X yields "a " and " b".
		assertThat(output.getOut().split(".fail used \\d+ ms\\.", -1)).hasSize(2);
		assertThat(output.getOut().split(HELLO, -1)).hasSize(2);
		assertThat(output.getOut()).doesNotContain("watch is null.");
	}
}
