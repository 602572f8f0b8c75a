package com.raldavik.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program in its host, the way a phone would (README's start command:
 * mvn -q -B test-compile exec:exec, working directory target/run): runs AppHostRun under Robolectric.
 */
public class AppHost {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(AppHostRun.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The app leaves its own threads running; a phone would end the process too.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
