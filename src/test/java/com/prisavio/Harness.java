package com.prisavio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Test helper: runs the stand-in server of stubs/ where prisavio.server points, lets the main
 * looper run while the app's worker threads answer, and reads what a screen shows.
 */
final class Harness {
    static final String SERVER = System.getProperty("prisavio.server");

    private Harness() {}

    static StandInServer start(String dir) throws IOException {
        return new StandInServer(URI.create(SERVER).getPort(), Paths.get(dir));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            settle(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Lets worker threads run for a while and the app's clock move as far, then runs what they
     * posted to the main looper.
     */
    static void settle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static List<String> tabs(TabLayout tabs) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** Binds each row of a channel list as the RecyclerView does, with its view. */
    static List<View> rows(RecyclerView list) {
        ChannelAdapter adapter = (ChannelAdapter) list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ChannelAdapter.ChannelViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** A row's channel name, with " [Premium]" where its badge shows. */
    static String label(View row) {
        String name = String.valueOf(((TextView) row.findViewById(R.id.channelName)).getText());
        return row.findViewById(R.id.premiumBadge).getVisibility() == View.VISIBLE ? name + " [Premium]" : name;
    }

    static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (View row : rows(list)) {
            labels.add(label(row));
        }
        return labels;
    }

    static View row(RecyclerView list, String name) {
        for (View row : rows(list)) {
            if (name.equals(((TextView) row.findViewById(R.id.channelName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
