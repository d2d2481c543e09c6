package com.lc.ibps.cloud.monitor.provider;

import org.springframework.stereotype.Component;

/**
 * A provider bean for StopWatchAop to time.
 */
@Component
public class DemoProvider {

	public String hello() {
		return "hello";
	}

	/**
	 * Lets the tests check that a throwing call is still timed.
	 */
	public void fail() {
		throw new IllegalStateException("fail");
	}
}
