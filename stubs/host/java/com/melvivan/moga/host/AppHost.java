/*
 * The start of the app here (a host stand-in): Robolectric plays Android, AppSession reads the
 * Unity side's calls from standard input.
 */
package com.melvivan.moga.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class AppHost {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppSession.class);
        result.getFailures().forEach(failure -> System.out.println("failed: " + failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
