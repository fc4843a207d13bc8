package com.pelvonix.pelvonix;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start. Android would create MainActivity; here Robolectric hosts it. Opens the app as
 * a person does and prints what the screen shows: the action bar's title, then each row.
 */
public class Start {
    public static void main(String[] args) {
        // Launcher runs through JUnit because only Robolectric's runner sets up an Android
        // environment for MainActivity.
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric's looper threads would keep the JVM up.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launcher {
        @Test
        public void open() {
            // The feeds folder comes from newsSites.dir, or from stubs/feeds when that property is
            // unset.
            Host.prepare(System.getProperty("newsSites.dir", "stubs/feeds"));
            MainActivity activity = Host.open();
            System.out.println(activity.getSupportActionBar().getTitle());
            for (String row : Host.rows()) {
                System.out.println(row);
            }
        }
    }
}
