package com.prisavio;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/**
 * The start (see README), not a test that `mvn test` runs: does the host's part. It runs the
 * stand-in of stubs/ where prisavio.server points, launches the launcher activity as Android would,
 * lets the load finish and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        StandInServer server = Harness.start("stubs");
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage("com.prisavio");
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            TabLayout tabs = activity.findViewById(R.id.categoryTabs);
            Harness.waitFor(() -> tabs.getTabCount() > 1);

            System.out.println("Tabs: " + String.join(" | ", Harness.tabs(tabs)));
            System.out.println("Grid:");
            for (String row : Harness.labels(activity.findViewById(R.id.channelsRecyclerView))) {
                System.out.println("  " + row);
            }
        } finally {
            server.stop();
        }
    }
}
