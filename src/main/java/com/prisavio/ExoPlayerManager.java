/*
 * Holds a single process-wide ExoPlayer that is created lazily. getPlayer has to be called before
 * playStream, which otherwise does nothing. releasePlayer frees the player, and the next getPlayer
 * call builds a new one.
 */
package com.prisavio;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

public class ExoPlayerManager {
    private static ExoPlayerManager instance;
    private SimpleExoPlayer player;

    private ExoPlayerManager() {}

    /**
     * Only instance creation is synchronized; the player methods below are not.
     */
    public static synchronized ExoPlayerManager getInstance() {
        if (instance == null) {
            instance = new ExoPlayerManager();
        }
        return instance;
    }

    public SimpleExoPlayer getPlayer(Context context) {
        if (player == null) {
            // The context is used only on the first build, so contexts passed in later calls are
            // ignored until the player is released.
            player = new SimpleExoPlayer.Builder(context).build();
        }
        return player;
    }

    public void playStream(String streamUrl) {
        if (player != null) {
            MediaItem mediaItem = MediaItem.fromUri(streamUrl);
            player.setMediaItem(mediaItem);
            player.prepare();
            player.play();
        }
    }

    public void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
