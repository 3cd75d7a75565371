/*
 * Shows the channel catalogue as a three-column grid filtered by category tabs, and opens
 * VideoPlayerActivity for a tapped channel. loadChannels asks ApiManager for grouped channels and
 * falls back to ApiManager's local list on error. Either way the result lands in channelGroups,
 * which updateTabs and showChannelsForCategory then read on the UI thread. channelList is the one
 * list handed to the adapter, and it is refilled in place. A Handler reposts a refresh every five
 * minutes while the activity is in the foreground, and onResume also refreshes when the last
 * successful fetch stored in SharedPreferences is older than that.
 */
package com.prisavio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements ChannelAdapter.OnChannelClickListener {

    private RecyclerView channelsRecyclerView;
    private TabLayout categoryTabs;

    private Handler autoUpdateHandler;
    private Runnable autoUpdateRunnable;
    /**
     * 300000 ms (5 * 60 * 1000), used both as the repost delay and as the staleness threshold in
     * shouldUpdateFromServer.
     */
    private static final long UPDATE_INTERVAL = 5 * 60 * 1000; // 5 minutes
    private static final String PREFS_NAME = "PrisaVioPrefs";
    private static final String LAST_UPDATE_KEY = "last_update";
    private SharedPreferences sharedPreferences;

    private ChannelAdapter channelAdapter;
    private List<Channel> channelList = new ArrayList<>();
    /**
     * Maps a category name to its channels and is replaced wholesale by each load; it stays null
     * until the first load answers, and every reader checks for that before using it.
     */
    private Map<String, List<Channel>> channelGroups;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Handler() with no argument binds to the current thread's looper, here the main thread,
        // so the auto-update runnable runs on the UI thread.
        autoUpdateHandler = new Handler();

        // Views must exist before setupTabs attaches its listener and before loadChannels touches
        // the adapter.
        initializeViews();
        setupTabs();
        loadChannels();
        setupAutoUpdate();
    }

    private void initializeViews() {
        categoryTabs = findViewById(R.id.categoryTabs);

        channelsRecyclerView = findViewById(R.id.channelsRecyclerView);
        channelsRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        channelsRecyclerView.setHasFixedSize(true);
        // The adapter receives channelList itself; later code clears and refills that same list
        // and calls notifyDataSetChanged rather than building a new adapter.
        channelAdapter = new ChannelAdapter(channelList, this);
        channelsRecyclerView.setAdapter(channelAdapter);

        // Setup initial tabs
        categoryTabs.addTab(categoryTabs.newTab().setText("All"));
    }

    private void setupTabs() {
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
                // Reselecting reloads too, so tapping the current tab refreshes the grid.
                String category = getCategoryFromTabPosition(tab.getPosition());
                showChannelsForCategory(category);
            }
        });
    }

    /**
     * Maps a tab index to a category: 0 is All, and index n is the (n-1)th key of channelGroups in
     * its iteration order. With keys [News, Sports], position 2 gives Sports, and position 3 falls
     * past the end and gives All.
     */
    private String getCategoryFromTabPosition(int position) {
        if (position == 0) return "All";

        // We'll store the actual categories after loading channels
        if (channelGroups == null) return "All";

        String[] categories = channelGroups.keySet().toArray(new String[0]);
        if (position - 1 < categories.length) {
            return categories[position - 1];
        }

        return "All";
    }

    /**
     * Clears and refills channelList from channelGroups, taking either every group in value order
     * or the single named group; an unknown name leaves the list empty. Does nothing before the
     * first load.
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

        channelAdapter.notifyDataSetChanged();

        // Show empty state if no channels
        if (channelList.isEmpty()) {
            // An empty result still repaints the grid first and then adds a short toast.
            Toast.makeText(this, "No channels found in " + category, Toast.LENGTH_SHORT).show();
        }
    }

    private void loadChannels() {
        // Clear previous data
        channelList.clear();
        // Clearing before the request leaves the grid empty until the callback fills it again.
        channelAdapter.notifyDataSetChanged();

        // Always try to fetch from server first
        ApiManager.fetchChannelGroups(this, new ApiManager.ChannelGroupsCallback() {
            @Override
            public void onSuccess(Map<String, List<Channel>> groups) {
                // No thread is assumed for the callback, so state and views are only touched
                // inside runOnUiThread.
                runOnUiThread(() -> {
                    channelGroups = groups;
                    updateTabs();
                    showChannelsForCategory("All");
                    // Only the server path records a time, so a fallback to local channels does
                    // not count as fresh data for shouldUpdateFromServer.
                    saveLastUpdateTime();
                    Toast.makeText(MainActivity.this, "Channels updated from server", Toast.LENGTH_SHORT).show();
                    Log.d("MainActivity", "Successfully loaded channel groups from server");
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Fallback to local channels
                    List<Channel> localChannels = ApiManager.getLocalChannels();
                    channelGroups = ApiManager.groupChannelsByCategory(localChannels);
                    updateTabs();
                    showChannelsForCategory("All");
                    Toast.makeText(MainActivity.this, "Using local channels: " + error, Toast.LENGTH_LONG).show();
                    Log.e("MainActivity", "Server error: " + error);
                });
            }
        });
    }

    private void updateTabs() {
        if (channelGroups == null) return;

        // Remove existing tabs except "All"
        int tabCount = categoryTabs.getTabCount();
        // Walks down from the last index to 1, so removals don't shift the tabs still to be
        // removed and index 0, the All tab, stays. With 4 tabs it removes 3, then 2, then 1.
        for (int i = tabCount - 1; i > 0; i--) {
            categoryTabs.removeTabAt(i);
        }

        // Add tabs for each category
        for (String category : channelGroups.keySet()) {
            List<Channel> channels = channelGroups.get(category);
            // Null or empty groups get no tab.
            if (channels != null && !channels.isEmpty()) {
                String displayName = category + " (" + channels.size() + ")";
                categoryTabs.addTab(categoryTabs.newTab().setText(displayName));
            }
        }

        // Update "All" tab with total count
        if (categoryTabs.getTabCount() > 0) {
            TabLayout.Tab allTab = categoryTabs.getTabAt(0);
            if (allTab != null) {
                int totalChannels = getTotalChannelCount();
                // The count comes from getTotalChannelCount; for example, groups of 3 and 5 give
                // All (8).
                allTab.setText("All (" + totalChannels + ")");
            }
        }
    }

    private int getTotalChannelCount() {
        if (channelGroups == null) return 0;
        int total = 0;
        for (List<Channel> channels : channelGroups.values()) {
            total += channels.size();
        }
        return total;
    }

    private void setupAutoUpdate() {
        // The runnable reposts itself after each load, so one post keeps the refresh cycling until
        // removeCallbacks cancels it.
        autoUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("MainActivity", "Auto-updating channels from server");
                loadChannels(); // This will always fetch from server
                autoUpdateHandler.postDelayed(this, UPDATE_INTERVAL);
            }
        };

        autoUpdateHandler.postDelayed(autoUpdateRunnable, UPDATE_INTERVAL);
    }

    private void saveLastUpdateTime() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_UPDATE_KEY, System.currentTimeMillis());
        editor.apply();
    }

    private boolean shouldUpdateFromServer() {
        // A missing key yields 0, so with no recorded fetch the difference is the whole current
        // time and a fetch starts. Otherwise, with a last update 400000 ms ago, 400000 > 300000 is
        // true.
        long lastUpdate = sharedPreferences.getLong(LAST_UPDATE_KEY, 0);
        return System.currentTimeMillis() - lastUpdate > UPDATE_INTERVAL;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check if we need to update when app comes to foreground
        if (shouldUpdateFromServer()) {
            loadChannels();
        }
        // onPause removed the auto-update runnable, so it is posted again here.
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        // Removing before posting keeps at most one pending copy of the runnable, including the
        // one onCreate already posted.
        autoUpdateHandler.postDelayed(autoUpdateRunnable, UPDATE_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (autoUpdateHandler != null && autoUpdateRunnable != null) {
            autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (autoUpdateHandler != null && autoUpdateRunnable != null) {
            autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        }
    }

    @Override
    public void onChannelClick(Channel channel) {
        // Open video player activity
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        // VideoPlayerActivity reads the stream_url key, so the key strings must match on both
        // sides.
        intent.putExtra("stream_url", channel.getStreamUrl());
        intent.putExtra("channel_name", channel.getName());
        startActivity(intent);
    }
}
