/*
 * Checks M3U8PlaylistManager's parsing of an M3U playlist, both from a file and from the app's
 * assets. It also checks the shared player that ExoPlayerManager.getInstance hands out. playStream
 * does nothing before getPlayer, and getPlayer returns one player until releasePlayer.
 */
package com.prisavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAndPlayerTest {
    private static List<String> entries(List<M3U8PlaylistManager.M3U8Channel> channels) {
        List<String> entries = new ArrayList<>();
        for (M3U8PlaylistManager.M3U8Channel channel : channels) {
            // Flattens each entry to "name|url|logo|group" so that whole lists, in order, compare
            // with one assertEquals.
            entries.add(channel.name + "|" + channel.streamUrl + "|" + channel.logo + "|" + channel.group);
        }
        return entries;
    }

    @Test
    public void readsAPlaylistFile() throws Exception {
        File playlist = File.createTempFile("playlist", ".m3u");
        // The test expects several rules. A URL before any #EXTINF gives no entry. The name is the
        // text after the last comma, so "News" and not "Sky, News". An #EXTINF with no URL is
        // replaced by the next one. #EXTGRP overrides group-title, which puts Toons under
        // Cartoons.
        Files.writeString(playlist.toPath(), String.join("\n",
                "#EXTM3U",
                "http://127.0.0.1:1/orphan.m3u8",
                "#EXTINF:-1 tvg-logo=\"a.png\" group-title=\"News\",Sky, News",
                "http://127.0.0.1:1/a.m3u8",
                "#EXTINF:-1 group-title=\"Kids\",Unfinished",
                "#EXTINF:-1 tvg-logo=\"b.png\" group-title=\"Kids\",Toons",
                "#EXTGRP:Cartoons",
                "http://127.0.0.1:1/b.m3u8"));

        assertEquals(List.of("News|http://127.0.0.1:1/a.m3u8|a.png|News",
                "Toons|http://127.0.0.1:1/b.m3u8|b.png|Cartoons"),
                entries(M3U8PlaylistManager.parseM3U8FromFile(playlist.getPath())));
        // A file that cannot be opened yields an empty list rather than an exception.
        assertTrue(M3U8PlaylistManager.parseM3U8FromFile(playlist.getPath() + ".missing").isEmpty());
    }

    @Test
    public void readsAPlaylistFromAssets() {
        assertEquals(List.of("Asset News|http://127.0.0.1:1/news/index.m3u8|http://127.0.0.1:1/a.png|News"),
                entries(M3U8PlaylistManager.parseM3U8FromAssets(RuntimeEnvironment.getApplication(), "channels.m3u")));
    }

    @Test
    public void sharedPlayerPlaysAStreamUntilReleased() throws Exception {
        StandInServer server = Harness.start("stubs");
        ExoPlayerManager manager = ExoPlayerManager.getInstance();
        try {
            manager.playStream(Harness.SERVER + "/city_news/index.m3u8");

            SimpleExoPlayer player = manager.getPlayer(RuntimeEnvironment.getApplication());
            assertEquals("playStream before getPlayer does nothing", 0, player.getMediaItemCount());
            assertSame(player, manager.getPlayer(RuntimeEnvironment.getApplication()));
            manager.playStream(Harness.SERVER + "/city_news/index.m3u8");
            // StandInServer serves three one-second AAC segments for a known key, which is enough
            // for the player to reach READY.
            Harness.waitFor(() -> player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady());

            manager.releasePlayer();
            assertNotSame(player, manager.getPlayer(RuntimeEnvironment.getApplication()));
        } finally {
            // Runs even when an assertion fails first, so no player is left over for later tests;
            // the server stops after it.
            manager.releasePlayer();
            server.stop();
        }
    }
}
