/*
 * Reads M3U playlists, from app assets or from a file path, into M3U8Channel records. Both readers
 * run the same line-by-line state machine. An #EXTINF line starts a pending entry parsed by
 * parseExtInfLine, an optional #EXTGRP line replaces its group, and the next line starting with
 * "http" supplies the URL and adds the entry. Read errors are logged, and whatever was collected
 * before the error is returned.
 */
package com.prisavio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class M3U8PlaylistManager {
    private static final String TAG = "M3U8PlaylistManager";

    /**
     * The fields are public and mutable because the readers create the record with an empty
     * streamUrl and fill it in, and sometimes the group, later.
     */
    public static class M3U8Channel {
        public String name;
        public String streamUrl;
        public String logo;
        public String group;

        public M3U8Channel(String name, String streamUrl, String logo, String group) {
            this.name = name;
            this.streamUrl = streamUrl;
            this.logo = logo;
            this.group = group;
        }
    }

    // Parse M3U8 file content from assets
    public static List<M3U8Channel> parseM3U8FromAssets(Context context, String filePath) {
        // Lines are trimmed before matching, so indented tags are still recognised. Blank lines,
        // comments and other tags are ignored.
        List<M3U8Channel> channels = new ArrayList<>();
        try {
            InputStream inputStream = context.getAssets().open(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            M3U8Channel currentChannel = null;

            while ((line = reader.readLine()) != null) {
                line = line.trim();

                // A second #EXTINF before any URL replaces the pending entry, so the first one is
                // dropped. A URL line with no pending entry is skipped.
                if (line.startsWith("#EXTINF:")) {
                    // Parse the EXTINF line
                    currentChannel = parseExtInfLine(line);
                } else if (line.startsWith("http")) {
                    // This is the stream URL
                    if (currentChannel != null) {
                        currentChannel.streamUrl = line;
                        channels.add(currentChannel);
                        // Clearing the entry means a second URL line in a row is ignored instead
                        // of overwriting the entry just added.
                        currentChannel = null;
                    }
                } else if (line.startsWith("#EXTGRP:") && currentChannel != null) {
                    // Parse group information
                    currentChannel.group = line.replace("#EXTGRP:", "").trim();
                }
            }

            reader.close();
            inputStream.close();

            Log.d(TAG, "Parsed " + channels.size() + " channels from M3U8 file");

        } catch (Exception e) {
            Log.e(TAG, "Error parsing M3U8 file: " + e.getMessage());
        }

        return channels;
    }

    // Parse M3U8 file from the file system
    public static List<M3U8Channel> parseM3U8FromFile(String filePath) {
        // A missing path returns the empty list before anything is opened. Any other open or read
        // failure is caught below.
        List<M3U8Channel> channels = new ArrayList<>();
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Log.e(TAG, "M3U8 file not found: " + filePath);
                return channels;
            }

            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            M3U8Channel currentChannel = null;

            // Same loop as the assets reader, so both sources give identical results for identical
            // text.
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("#EXTINF:")) {
                    currentChannel = parseExtInfLine(line);
                } else if (line.startsWith("http")) {
                    if (currentChannel != null) {
                        currentChannel.streamUrl = line;
                        channels.add(currentChannel);
                        currentChannel = null;
                    }
                } else if (line.startsWith("#EXTGRP:") && currentChannel != null) {
                    currentChannel.group = line.replace("#EXTGRP:", "").trim();
                }
            }

            reader.close();
            inputStream.close();

            Log.d(TAG, "Parsed " + channels.size() + " channels from M3U8 file: " + filePath);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing M3U8 file: " + e.getMessage());
        }

        return channels;
    }

    private static M3U8Channel parseExtInfLine(String line) {
        try {
            String name = "";
            String logo = "";
            String group = "";

            // Extract channel name (after the last comma)
            int lastCommaIndex = line.lastIndexOf(',');
            // The name is everything after the last comma. For example, '#EXTINF:-1
            // tvg-logo="a.png" group-title="News",Channel One' gives "Channel One", while a name
            // that itself contains a comma keeps only its last part. With no comma, the name stays
            // "".
            if (lastCommaIndex != -1) {
                name = line.substring(lastCommaIndex + 1).trim();
            }

            // Extract logo URL
            int logoStart = line.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                // The offset 10 is the length of the text tvg-logo=" so the search starts just
                // past the opening quote. In the example this yields "a.png".
                int logoEnd = line.indexOf("\"", logoStart + 10);
                if (logoEnd != -1) {
                    logo = line.substring(logoStart + 10, logoEnd);
                }
            }

            // Extract group
            int groupStart = line.indexOf("group-title=\"");
            if (groupStart != -1) {
                // The offset 13 is the length of the text group-title=" so the example yields
                // "News".
                int groupEnd = line.indexOf("\"", groupStart + 13);
                if (groupEnd != -1) {
                    group = line.substring(groupStart + 13, groupEnd);
                }
            }

            // The stream URL is left empty here; the caller sets it from the following URL line.
            return new M3U8Channel(name, "", logo, group);

        } catch (Exception e) {
            Log.e(TAG, "Error parsing EXTINF line: " + e.getMessage());
            // On an exception the entry still goes ahead under the name "Unknown", so its URL line
            // is kept rather than skipped.
            return new M3U8Channel("Unknown", "", "", "");
        }
    }
}
