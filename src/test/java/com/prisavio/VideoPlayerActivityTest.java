/*
 * Opens VideoPlayerActivity with the intent extras that a row tap sends, against a fresh
 * StandInServer for each test. It checks playback and its error messages, and the controls that a
 * tap shows and five seconds hide. It also covers the channel overlay and its category tabs,
 * picture-in-picture from the button or on leaving while playing, and finishing and releasing the
 * player. The helpers read state only from views: the player attached to the PlayerView and the
 * visibility of the controls.
 */
package com.prisavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    /**
     * city_news is a key in stubs/channels.txt, so StandInServer serves a three-segment playlist
     * for it.
     */
    private static final String CITY_NEWS = Harness.SERVER + "/city_news/index.m3u8";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = Harness.start("stubs");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static ActivityController<VideoPlayerActivity> open(String streamUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("channel_name", "City News");
        // Left out when null, so a test can open the activity with no stream_url at all.
        if (streamUrl != null) {
            intent.putExtra("stream_url", streamUrl);
        }
        // setup runs the activity through create, start and resume before returning.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    private static Player player(VideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static int visibility(VideoPlayerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * The back button, the PiP button and the channel overlay show and hide together. A mix of the
     * two fails the test, and true means all three show.
     */
    private static boolean controlsShown(VideoPlayerActivity activity) {
        int[] ids = {R.id.back_button, R.id.pip_button, R.id.channels_overlay};
        int visible = 0;
        for (int id : ids) {
            visible += visibility(activity, id) == View.VISIBLE ? 1 : 0;
        }
        assertTrue("controls partly shown", visible == 0 || visible == ids.length);
        return visible == ids.length;
    }

    private static VideoPlayerActivity openWithOverlayLoaded() throws InterruptedException {
        VideoPlayerActivity activity = open(CITY_NEWS).get();
        TabLayout tabs = activity.findViewById(R.id.category_tabs);
        // More than one overlay tab means the overlay's channel list has loaded.
        Harness.waitFor(() -> tabs.getTabCount() > 1);
        return activity;
    }

    @Test
    public void playsTheStreamAndReportsErrors() throws Exception {
        VideoPlayerActivity activity = open(CITY_NEWS).get();
        Harness.waitFor(() -> player(activity).getPlaybackState() == Player.STATE_READY);
        assertEquals(View.GONE, visibility(activity, R.id.progress_bar));
        assertEquals(View.GONE, visibility(activity, R.id.error_text_view));

        // StandInServer answers 404 for a key that is not in its list, and the activity is
        // expected to show that as a stream error.
        VideoPlayerActivity unknown = open(Harness.SERVER + "/no_such_channel/index.m3u8").get();
        TextView error = unknown.findViewById(R.id.error_text_view);
        Harness.waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().startsWith("Stream Error: "));
        Harness.settle(500);
        assertEquals("the error stays shown", View.VISIBLE, error.getVisibility());
        // The progress bar hides on an error as well as on reaching READY.
        assertEquals(View.GONE, visibility(unknown, R.id.progress_bar));

        VideoPlayerActivity missing = open(null).get();
        assertEquals("Invalid stream URL", ((TextView) missing.findViewById(R.id.error_text_view)).getText().toString());
        assertEquals(View.VISIBLE, visibility(missing, R.id.error_text_view));
    }

    @Test
    public void tapShowsControlsAndOverlayUntilTheNextTapOrFiveSeconds() throws Exception {
        VideoPlayerActivity activity = openWithOverlayLoaded();
        View playerView = activity.findViewById(R.id.player_view);
        assertFalse(controlsShown(activity));

        playerView.performClick();
        assertTrue(controlsShown(activity));
        playerView.performClick();
        assertFalse(controlsShown(activity));

        playerView.performClick();
        // At 4900 ms of looper time after the third tap the controls still show, and at 5000 ms
        // they are gone, so the hide is timed from the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(controlsShown(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(controlsShown(activity));

        TabLayout tabs = activity.findViewById(R.id.category_tabs);
        RecyclerView overlayList = activity.findViewById(R.id.channels_recycler_view);
        // Sports (1) holds only Match Day, which is premium in the stubs list.
        tabs.getTabAt(Harness.tabs(tabs).indexOf("Sports (1)")).select();
        assertEquals(Set.of("Match Day [Premium]"), new HashSet<>(Harness.labels(overlayList)));
        tabs.getTabAt(0).select();
        assertEquals(5, Harness.labels(overlayList).size());
    }

    @Test
    public void overlayRowSwitchesChannelAndHidesTheOverlay() throws Exception {
        VideoPlayerActivity activity = openWithOverlayLoaded();
        activity.findViewById(R.id.player_view).performClick();

        Harness.row(activity.findViewById(R.id.channels_recycler_view), "Match Day").performClick();

        // Picking a row hides the controls and shows progress at once, before the new stream has
        // loaded.
        assertFalse(controlsShown(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progress_bar));
        Player player = player(activity);
        // The current media item already carries the chosen channel's URL.
        assertEquals(Harness.SERVER + "/match_day/index.m3u8",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        Harness.waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());
        assertEquals(View.GONE, visibility(activity, R.id.progress_bar));
    }

    @Test
    public void pipButtonOrHomeWhilePlayingEntersPictureInPictureWithoutControls() throws Exception {
        VideoPlayerActivity activity = open(CITY_NEWS).get();
        activity.findViewById(R.id.player_view).performClick();

        activity.findViewById(R.id.pip_button).performClick();
        // Runs what the click posted to the main looper before PiP mode is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isInPictureInPictureMode());
        // Robolectric's system does not call back: the test does, as Android would
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertFalse(controlsShown(activity));
        // Besides hiding the three controls, PiP turns off PlayerView's own controller.
        assertFalse(((PlayerView) activity.findViewById(R.id.player_view)).getUseController());

        // Home while a stream plays
        ActivityController<VideoPlayerActivity> playing = open(CITY_NEWS);
        Harness.waitFor(() -> player(playing.get()).isPlaying());
        // userLeaving delivers onUserLeaveHint, as a Home press would.
        playing.userLeaving();
        assertTrue(playing.get().isInPictureInPictureMode());
        // Paused in PiP it plays on; paused otherwise, as when the screen locks, it waits for resume
        playing.pause();
        assertTrue(player(playing.get()).getPlayWhenReady());
        ActivityController<VideoPlayerActivity> locked = open(CITY_NEWS);
        // This activity never entered PiP, so its pause is the plain case.
        locked.pause();
        assertFalse(player(locked.get()).getPlayWhenReady());
        locked.resume();
        assertTrue(player(locked.get()).getPlayWhenReady());
    }

    @Test
    public void backFinishesAndDestroyReleasesThePlayer() throws Exception {
        VideoPlayerActivity viaButton = open(CITY_NEWS).get();
        viaButton.findViewById(R.id.back_button).performClick();
        assertTrue(viaButton.isFinishing());

        VideoPlayerActivity viaBack = open(CITY_NEWS).get();
        viaBack.onBackPressed();
        assertTrue(viaBack.isFinishing());

        ActivityController<VideoPlayerActivity> controller = open(CITY_NEWS);
        // An array, because the anonymous listener can only capture an effectively final local.
        boolean[] released = {false};
        ((ExoPlayer) player(controller.get())).addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });
        controller.pause().stop().destroy();
        // Idling runs whatever the release posted to the main looper before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(released[0]);
    }
}
