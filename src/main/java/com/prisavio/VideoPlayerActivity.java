/*
 * Plays a stream full screen with ExoPlayer and lets the user switch channels from a horizontal
 * overlay without leaving the screen. setupPlayer takes the first URL from the stream_url extra,
 * and loadChannels fetches groups through ApiManager with the same local fallback as MainActivity.
 * Tapping the player toggles a back button, a picture-in-picture button and the channel overlay,
 * which controlsHandler hides again after five seconds. The player listener drives the spinner and
 * error text, and the lifecycle callbacks pause, resume and release the player, keeping it playing
 * through onPause only when in picture-in-picture.
 */
package com.prisavio;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoPlayerActivity extends AppCompatActivity implements ChannelAdapter.OnChannelClickListener {

    /**
     * Null after onDestroy releases it; switchChannel, onPause, onResume and onUserLeaveHint check
     * for that.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;
    private ProgressBar progressBar;
    private TextView errorTextView;

    private TextView backButton;
    private TextView pipButton;
    private View channelsOverlay;
    private RecyclerView channelsRecyclerView;
    private TabLayout categoryTabs;

    private List<Channel> channelList = new ArrayList<>();
    private Map<String, List<Channel>> channelGroups;
    /**
     * Main-thread Handler that carries only the delayed hideControlsRunnable.
     */
    private Handler controlsHandler = new Handler();
    private Runnable hideControlsRunnable;
    /**
     * Tracks whether the control set is showing; toggleControls and the auto-hide runnable branch
     * on it.
     */
    private boolean isControlsVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set full screen immersive mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeps the display on for the whole activity, alongside setKeepScreenOn on the player
        // view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_video_player);

        // initializeViews must run first because setupPlayer's listener and error paths write to
        // progressBar and errorTextView.
        initializeViews();
        setupPlayer();
        setupPipButton();
        setupAutoHideControls();
        loadChannels();

        // Initially hide all controls
        hideAllControls();
    }

    private void initializeViews() {
        playerView = findViewById(R.id.player_view);
        progressBar = findViewById(R.id.progress_bar);
        errorTextView = findViewById(R.id.error_text_view);
        backButton = findViewById(R.id.back_button);
        pipButton = findViewById(R.id.pip_button);
        channelsOverlay = findViewById(R.id.channels_overlay);
        channelsRecyclerView = findViewById(R.id.channels_recycler_view);
        categoryTabs = findViewById(R.id.category_tabs);

        backButton.setOnClickListener(v -> finish());

        // Picture-in-picture needs API 26, so on older devices the button is removed and
        // setupPipButton attaches no listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            pipButton.setVisibility(View.GONE);
        }

        // Setup touch listener for player view
        playerView.setOnClickListener(v -> toggleControls());

        // Setup RecyclerView for channels
        channelsRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The 8 is applied as raw pixels on both sides of each item.
        channelsRecyclerView.addItemDecoration(new HorizontalSpaceItemDecoration(8));

        // Setup category tabs
        setupCategoryTabs();
    }

    private void setupCategoryTabs() {
        categoryTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String category = getCategoryFromTabPosition(tab.getPosition());
                showChannelsForCategory(category);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                String category = getCategoryFromTabPosition(tab.getPosition());
                showChannelsForCategory(category);
            }
        });
    }

    /**
     * Uses the same index scheme as MainActivity: 0 is All, n is the (n-1)th key of channelGroups,
     * and out-of-range positions fall back to All.
     */
    private String getCategoryFromTabPosition(int position) {
        if (position == 0) return "All";

        if (channelGroups == null) return "All";

        String[] categories = channelGroups.keySet().toArray(new String[0]);
        if (position - 1 < categories.length) {
            return categories[position - 1];
        }

        return "All";
    }

    /**
     * Refills channelList as MainActivity does, but then attaches a fresh ChannelAdapter each time
     * instead of notifying an existing one, so the RecyclerView shows the list just built.
     */
    private void showChannelsForCategory(String category) {
        if (channelGroups == null) return;

        channelList.clear();

        if ("All".equals(category)) {
            // Show all channels
            for (List<Channel> channels : channelGroups.values()) {
                channelList.addAll(channels);
            }
        } else {
            // Show only channels of the selected category
            List<Channel> categoryChannels = channelGroups.get(category);
            if (categoryChannels != null) {
                channelList.addAll(categoryChannels);
            }
        }

        ChannelAdapter channelAdapter = new ChannelAdapter(channelList, this);
        channelsRecyclerView.setAdapter(channelAdapter);
    }

    private void loadChannels() {
        ApiManager.fetchChannelGroups(this, new ApiManager.ChannelGroupsCallback() {
            @Override
            public void onSuccess(Map<String, List<Channel>> groups) {
                // Results are applied on the UI thread; on both success and failure the tabs are
                // rebuilt and the All view is shown.
                runOnUiThread(() -> {
                    channelGroups = groups;
                    updateCategoryTabs();
                    showChannelsForCategory("All");
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Use local channels as fallback
                    List<Channel> localChannels = ApiManager.getLocalChannels();
                    // Unlike MainActivity, the fallback shows no toast, and the overlay simply
                    // lists local channels.
                    channelGroups = ApiManager.groupChannelsByCategory(localChannels);
                    updateCategoryTabs();
                    showChannelsForCategory("All");
                });
            }
        });
    }

    private void updateCategoryTabs() {
        // Unlike MainActivity, this rebuilds every tab including All and gives All no count; null
        // or empty groups get no tab.
        if (channelGroups == null) return;

        // Remove existing tabs
        categoryTabs.removeAllTabs();

        // Add "All" tab first
        categoryTabs.addTab(categoryTabs.newTab().setText("All"));

        // Add tabs for each category
        for (String category : channelGroups.keySet()) {
            List<Channel> channels = channelGroups.get(category);
            if (channels != null && !channels.isEmpty()) {
                String displayName = category + " (" + channels.size() + ")";
                categoryTabs.addTab(categoryTabs.newTab().setText(displayName));
            }
        }
    }

    private void setupPipButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipButton.setOnClickListener(v -> {
                enterPipMode();
            });
        }
    }

    private void enterPipMode() {
        try {
            // Fixed 16:9 window shape, independent of the stream's own size.
            Rational aspectRatio = new Rational(16, 9);
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(aspectRatio)
                    .build();
            enterPictureInPictureMode(params);
        } catch (Exception e) {
            showError("PIP not available: " + e.getMessage());
        }
    }

    private void setupAutoHideControls() {
        hideControlsRunnable = new Runnable() {
            @Override
            public void run() {
                // The guard turns the runnable into a no-op if the user already hid the controls
                // by hand.
                if (isControlsVisible) {
                    hideAllControls();
                }
            }
        };
    }

    private void toggleControls() {
        if (isControlsVisible) {
            hideAllControls();
        } else {
            showAllControls();
            // Auto-hide after 5 seconds
            controlsHandler.removeCallbacks(hideControlsRunnable);
            controlsHandler.postDelayed(hideControlsRunnable, 5000);
        }
    }

    private void showAllControls() {
        runOnUiThread(() -> {
            backButton.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pipButton.setVisibility(View.VISIBLE);
            }
            channelsOverlay.setVisibility(View.VISIBLE);
            isControlsVisible = true;

            // Load channels if not already loaded
            if (channelGroups != null && channelList.isEmpty()) {
                showChannelsForCategory("All");
            }
        });
    }

    private void hideAllControls() {
        runOnUiThread(() -> {
            backButton.setVisibility(View.GONE);
            // pipButton is hidden on every API level; only showAllControls needs the version
            // guard.
            pipButton.setVisibility(View.GONE);
            channelsOverlay.setVisibility(View.GONE);
            isControlsVisible = false;

            // Hide system UI when controls are hidden
            hideSystemUI();
        });
    }

    @Override
    public void onChannelClick(Channel channel) {
        // Switch to the selected channel
        switchChannel(channel);

        // Hide controls after switching channel
        hideAllControls();
    }

    private void switchChannel(Channel channel) {
        if (player != null) {
            // Stop, set, prepare and play, in that order, replace the current item and start
            // loading the new URL; the spinner shows until the listener sees STATE_READY or an
            // error.
            player.stop();
            MediaItem mediaItem = MediaItem.fromUri(channel.getStreamUrl());
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
            showLoadingState();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            hideAllControls();
            // The built-in controller stays off in the small window too; leaving
            // picture-in-picture changes nothing here.
            playerView.setUseController(false);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving the app, for example with Home, moves to picture-in-picture only if the player
        // is actually playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && player != null && player.isPlaying()) {
            enterPipMode();
        }
    }

    private void hideSystemUI() {
        View decorView = getWindow().getDecorView();
        // Hides the status and navigation bars in sticky immersive mode. The system can bring the
        // bars back, which is why this is reapplied on resume, on focus, on STATE_READY and
        // whenever the controls hide.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void setupPlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        // The custom overlay replaces ExoPlayer's default controller, which is disabled next.
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);

        // Disable default controller since we're handling our own
        playerView.setUseController(false);

        // Registered before the stream check, so a channel picked from the overlay reports too.
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                switch (playbackState) {
                    case Player.STATE_BUFFERING:
                        // Buffering shows the spinner and clears any old error text.
                        showLoadingState();
                        break;
                    case Player.STATE_READY:
                        // Ready clears both the spinner and the error, then re-enters immersive
                        // mode.
                        hideLoadingState();
                        hideSystemUI();
                        break;
                    case Player.STATE_IDLE:
                    case Player.STATE_ENDED:
                        // Idle and ended hide only the spinner and leave errorTextView as it was,
                        // so a message set by showError stays visible.
                        progressBar.setVisibility(View.GONE);
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                hideLoadingState();
                showError("Stream Error: " + error.getMessage());
            }
        });

        String streamUrl = getIntent().getStringExtra("stream_url");
        // A null or empty extra skips playback and shows an error, but the player still exists, so
        // a channel chosen from the overlay can still play.
        if (streamUrl != null && !streamUrl.isEmpty()) {
            try {
                MediaItem mediaItem = MediaItem.fromUri(streamUrl);
                player.setMediaItem(mediaItem);
                player.setPlayWhenReady(true);
                showLoadingState();

                // prepare comes after setPlayWhenReady, so playback starts as soon as enough is
                // buffered.
                player.prepare();

            } catch (Exception e) {
                showError("Player setup failed: " + e.getMessage());
            }
        } else {
            showError("Invalid stream URL");
        }
    }

    private void showLoadingState() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.VISIBLE);
            errorTextView.setVisibility(View.GONE);
        });
    }

    private void hideLoadingState() {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            errorTextView.setVisibility(View.GONE);
        });
    }

    /**
     * Replaces the spinner with the message; it is called from the player listener, from
     * enterPipMode and from setupPlayer's failure paths.
     */
    private void showError(String message) {
        runOnUiThread(() -> {
            progressBar.setVisibility(View.GONE);
            errorTextView.setVisibility(View.VISIBLE);
            errorTextView.setText(message);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // From API 26 playback is left running in PiP, because entering PiP also pauses the activity.
        if (player != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode())) {
            player.setPlayWhenReady(false);
        }
        controlsHandler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null) {
            // Restarts playback on every resume, undoing the pause set in onPause.
            player.setPlayWhenReady(true);
        }
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // Releasing frees the player's resources, and nulling it makes the other player calls
            // skip through their null checks.
            player.release();
            player = null;
        }
        controlsHandler.removeCallbacks(hideControlsRunnable);
    }

    @Override
    public void onBackPressed() {
        // Exit immediately on back press
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUI();
        }
    }

    // Helper class for horizontal spacing between items
    class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Applied to both sides of every item, so with the 8 passed in initializeViews, neighbours
         * sit 16 px apart with 8 px at each end.
         */
        private final int horizontalSpace;

        public HorizontalSpaceItemDecoration(int horizontalSpace) {
            this.horizontalSpace = horizontalSpace;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.right = horizontalSpace;
            outRect.left = horizontalSpace;
        }
    }
}
