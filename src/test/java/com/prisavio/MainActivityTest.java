/*
 * Runs MainActivity under Robolectric against the StandInServer built from stubs/ and checks what
 * its tab bar and channel grid show. It covers the server's five channels grouped with counts, the
 * built-in 31-channel list when the server fails, filtering by tab, timed and stale-resume
 * reloads, and the intent that a row tap starts. Each test keeps its server in one field that the
 * @After method stops.
 */
package com.prisavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Labels as Harness.label writes them for the five rows that stubs/channels.txt serves; the
     * tests compare sets because only the place of the "All" tab is fixed.
     */
    private static final Set<String> STAND_IN_ROWS = Set.of("City News", "World News [Premium]",
            "Match Day [Premium]", "Cartoon Time", "Mystery Box");

    private StandInServer server;

    @After
    public void stopServer() {
        // The field is null when no server ran, or when the test already stopped its own server,
        // as the fallback test does before setting the field to null.
        if (server != null) {
            server.stop();
        }
    }

    private static TabLayout tabs(MainActivity activity) {
        return activity.findViewById(R.id.categoryTabs);
    }

    private static RecyclerView grid(MainActivity activity) {
        return activity.findViewById(R.id.channelsRecyclerView);
    }

    private static MainActivity launchAndLoad() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // More than one tab means a load has finished and added categories beside "All"; waitFor
        // gives up after 500 rounds of 20 ms.
        Harness.waitFor(() -> tabs(activity).getTabCount() > 1);
        return activity;
    }

    @Test
    public void launcherShowsTheServersChannelsByCategory() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prisavio");
        // The manifest's launcher entry must be MainActivity for this test to stand for a real
        // launch.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        server = Harness.start("stubs");

        MainActivity activity = launchAndLoad();

        List<String> tabs = Harness.tabs(tabs(activity));
        assertEquals("All (5)", tabs.get(0));
        // The counts add up: 5 = 2 News + 1 Sports + 1 Kids + 1 Other. The order after "All" is
        // left open.
        assertEquals(Set.of("All (5)", "News (2)", "Sports (1)", "Kids (1)", "Other (1)"), new HashSet<>(tabs));
        assertEquals(STAND_IN_ROWS, new HashSet<>(Harness.labels(grid(activity))));
        assertEquals("Channels updated from server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fallsBackToTheBuiltInListWhenTheServerFails() throws Exception {
        Path noChannels = Files.createTempDirectory("stand-in");
        // An empty channels.txt makes StandInServer answer {"channels":[]}, a valid body with no
        // channels in it.
        Files.createFile(noChannels.resolve("channels.txt"));
        // No server, an HTTP error (the stand-in can't read its list), and a list with no channels
        for (String dir : new String[] {null, "stubs/missing", noChannels.toString()}) {
            // Each round binds the shared port anew, which works only because the previous round's
            // stopServer freed it.
            server = dir == null ? null : Harness.start(dir);

            MainActivity activity = launchAndLoad();

            List<String> tabs = Harness.tabs(tabs(activity));
            assertEquals("All (31)", tabs.get(0));
            assertTrue(tabs.contains("Sports (13)"));
            List<String> rows = Harness.labels(grid(activity));
            // Counts distinct labels, so all 31 built-in channels must show, each with a different
            // name or badge.
            assertEquals(31, new HashSet<>(rows).size());
            assertTrue(rows.contains("PTV Sports") && rows.contains("Willow TV [Premium]"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Using local channels: "));
            stopServer();
        }
        server = null;
    }

    @Test
    public void categoryTabShowsOnlyItsChannels() throws Exception {
        server = Harness.start("stubs");
        MainActivity activity = launchAndLoad();
        TabLayout tabs = tabs(activity);

        // Picks the News tab by its title, since the tab order after "All" is not fixed.
        tabs.getTabAt(Harness.tabs(tabs).indexOf("News (2)")).select();
        assertEquals(Set.of("City News", "World News [Premium]"), new HashSet<>(Harness.labels(grid(activity))));

        tabs.getTabAt(0).select();
        assertEquals(STAND_IN_ROWS, new HashSet<>(Harness.labels(grid(activity))));
    }

    @Test
    public void reloadsEveryFiveMinutesAndOnResumeOnceStale() throws Exception {
        server = Harness.start("stubs");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView grid = grid(controller.get());
        Harness.waitFor(() -> grid.getAdapter().getItemCount() == 5);
        // onCreate and the first onResume both load: let the second finish before the server goes
        Harness.settle(500);
        server.stop();

        // The 5-minute runnable reloads by itself; with the server gone the built-in list comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Harness.waitFor(() -> grid.getAdapter().getItemCount() == 31);

        server = Harness.start("stubs");
        // The 31-row load has just happened by the wall clock, so this resume must not load, even
        // though the server is back. The half-second settle gives a wrong load time to show up.
        controller.pause().resume();
        Harness.settle(500);
        assertEquals("a resume within 5 minutes of a load keeps it", 31, grid.getAdapter().getItemCount());

        // The app reads the wall clock: the last load is made 6 minutes old
        controller.pause();
        // commit writes before it returns, so the resume below reads the backdated time. Six
        // minutes is past the five-minute limit.
        controller.get().getSharedPreferences("PrisaVioPrefs", 0).edit()
                .putLong("last_update", System.currentTimeMillis() - Duration.ofMinutes(6).toMillis()).commit();
        controller.resume();
        // Five rows again show that the stale resume fetched from the restarted server.
        Harness.waitFor(() -> grid.getAdapter().getItemCount() == 5);

        // After a pause and resume the 5-minute runnable still runs
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Harness.waitFor(() -> grid.getAdapter().getItemCount() == 31);
    }

    @Test
    public void tappingARowOpensThePlayerWithItsStream() throws Exception {
        server = Harness.start("stubs");
        MainActivity activity = launchAndLoad();

        Harness.row(grid(activity), "Match Day").performClick();

        // Robolectric records the intent that startActivity received, so no player activity has to
        // launch.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        // StandInServer builds each stream URL from its own address, the channel key and
        // "/index.m3u8", so this is the URL from the server's JSON for Match Day.
        assertEquals(Harness.SERVER + "/match_day/index.m3u8", started.getStringExtra("stream_url"));
        assertEquals("Match Day", started.getStringExtra("channel_name"));
    }
}
