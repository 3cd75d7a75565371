/*
 * Loads the channel catalogue for the app. fetchChannelsFromServer does an HTTP GET on a new
 * background thread and reads the whole body. parseChannelsFromJson turns that body into Channel
 * objects, and the result goes to a ChannelsCallback. fetchChannelGroups wraps that callback and
 * buckets the list with groupChannelsByCategory, which names each bucket through
 * getDisplayCategory. getLocalChannels returns a fixed list built in code without any network
 * access. The only shared state is the set of static final URL strings, which are fixed when the
 * class is initialised.
 */
package com.prisavio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiManager {
    private static final String TAG = "ApiManager";

    // Base URLs; the system property prisavio.server replaces the server's address in both
    private static final String SERVER_BASE_URL = System.getProperty("prisavio.server", "http://10.20.30.40");
    /**
     * Built once at class initialisation from SERVER_BASE_URL, so a later change to the system
     * property does not alter either URL.
     */
    private static final String IMAGE_BASE_URL = SERVER_BASE_URL + "/images/";
    private static final String CHANNELS_ENDPOINT = "/api/channels.php";

    /**
     * Its methods are called from the fetch's worker thread, not the Android main thread, so UI
     * updates inside them have to be posted to the main thread.
     */
    public interface ChannelsCallback {
        void onSuccess(List<Channel> channels);
        void onError(String error);
    }

    public interface ChannelGroupsCallback {
        void onSuccess(Map<String, List<Channel>> channelGroups);
        void onError(String error);
    }


    /**
     * Each call starts a new thread and returns at once, and there is no way to cancel it. The
     * connect and read timeouts are 10 seconds each, so a dead server produces onError after at
     * most about that long per phase.
     */
    public static void fetchChannelsFromServer(Context context, ChannelsCallback callback) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                String fullUrl = SERVER_BASE_URL + CHANNELS_ENDPOINT;
                Log.d(TAG, "Attempting to fetch from: " + fullUrl);

                URL url = new URL(fullUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "PrisaVio-App");

                Log.d(TAG, "Connecting to server...");
                // This call opens the connection and sends the request, so an unreachable host or
                // a timeout throws here and goes to the catch block.
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);

                // Only status 200 counts as success; any other code, including other 2xx values,
                // goes to the error branch with the numeric code in the message.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The reader has no explicit charset, so the platform default is used, which
                    // is UTF-8 on Android.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line terminators, so the lines are joined without newlines.
                    // JSON parsing tolerates this because whitespace between tokens is optional.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    Log.d(TAG, "Response received, length: " + response.length());

                    // Parse the response
                    List<Channel> channels = parseChannelsFromJson(response.toString());

                    // The parser returns an empty list both for a valid but empty "channels" array
                    // and for any parse failure, so both cases reach onError with this same
                    // message.
                    if (channels.isEmpty()) {
                        callback.onError("No channels found in response");
                    } else {
                        Log.d(TAG, "Successfully parsed " + channels.size() + " channels from server");
                        callback.onSuccess(channels);
                    }

                } else {
                    String errorMsg = "Server returned HTTP error: " + responseCode;
                    Log.e(TAG, errorMsg);
                    callback.onError(errorMsg);
                }

            } catch (Exception e) {
                // getMessage() can be null, which yields the text "Network error: null".
                String errorMsg = "Network error: " + e.getMessage();
                Log.e(TAG, errorMsg);
                callback.onError(errorMsg);
            } finally {
                // Also on a failed read, which skips reader.close(); disconnect closes its stream.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    // Grouped channels fetch
    public static void fetchChannelGroups(Context context, ChannelGroupsCallback callback) {
        // Server failures reach the caller's onError, which falls back to local channels. Both
        // callbacks run on the worker thread.
        fetchChannelsFromServer(context, new ChannelsCallback() {
            @Override
            public void onSuccess(List<Channel> channels) {
                // Grouping runs on the worker thread before the caller's callback sees the map.
                Map<String, List<Channel>> channelGroups = groupChannelsByCategory(channels);
                callback.onSuccess(channelGroups);
            }

            @Override
            public void onError(String error) {
                // The caller falls back to local channels
                callback.onError(error);
            }
        });
    }

    /**
     * Order of the returned groups is unspecified because the map is a HashMap, but inside each
     * group the channels keep their input order. For example, channels with categories "sports",
     * "news" and "sports" become {"Sports": [first, third], "News": [second]}. Every unrecognised
     * category is merged into one "Other" group.
     */
    public static Map<String, List<Channel>> groupChannelsByCategory(List<Channel> channels) {
        Map<String, List<Channel>> channelGroups = new HashMap<>();

        for (Channel channel : channels) {
            String category = getDisplayCategory(channel.getCategory());
            // The first channel seen for a display category creates its list, and later ones
            // append to it.
            if (!channelGroups.containsKey(category)) {
                channelGroups.put(category, new ArrayList<>());
            }
            channelGroups.get(category).add(channel);
        }

        return channelGroups;
    }

    private static String getDisplayCategory(String category) {
        // A String switch matches exactly and is case-sensitive, so "Sports" or "SPORTS" falls to
        // "Other". A null category throws NullPointerException here.
        switch (category) {
            case "sports": return "Sports";
            case "indian_bangla": return "Indian Bangla";
            case "bangladeshi": return "Bangladeshi";
            case "bollywood": return "Bollywood";
            case "hollywood": return "Hollywood";
            case "kids": return "Kids";
            case "documentary": return "Documentary";
            case "religious": return "Religious";
            case "entertainment": return "Entertainment";
            case "news": return "News";
            case "movies": return "Movies";
            default: return "Other";
        }
    }

    /**
     * Expects a top-level object holding a "channels" array, where each element has all nine
     * fields read below. A missing or mistyped field throws, which stops the loop. The channels
     * already added stay in the returned list, so a bad element yields a partial list rather than
     * an empty one.
     */
    private static List<Channel> parseChannelsFromJson(String jsonString) {
        List<Channel> channels = new ArrayList<>();
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            JSONArray channelsArray = jsonResponse.getJSONArray("channels");

            for (int i = 0; i < channelsArray.length(); i++) {
                JSONObject channelJson = channelsArray.getJSONObject(i);

                // Relative logo paths are resolved against the image base URL
                String logoUrl = channelJson.getString("logoUrl");
                String fullLogoUrl = logoUrl;
                // Values beginning with "http" (including "https") are kept as given. Anything
                // else gets the image base prepended, so "logo.png" becomes IMAGE_BASE_URL +
                // "logo.png".
                if (!logoUrl.startsWith("http")) {
                    fullLogoUrl = IMAGE_BASE_URL + logoUrl;
                }

                Channel channel = new Channel(
                        channelJson.getInt("id"),
                        channelJson.getString("name"),
                        fullLogoUrl,
                        channelJson.getString("streamUrl"),
                        channelJson.getString("category"),
                        channelJson.getString("description"),
                        channelJson.getString("language"),
                        channelJson.getBoolean("isActive"),
                        channelJson.getBoolean("isPremium")
                );
                channels.add(channel);
            }
            Log.d(TAG, "Successfully parsed " + channels.size() + " channels from JSON");
        } catch (Exception e) {
            Log.e(TAG, "Error parsing JSON: " + e.getMessage());
            // Debug: Print part of the JSON to see what we're getting
            if (jsonString.length() > 200) {
                Log.e(TAG, "JSON start: " + jsonString.substring(0, 200));
            } else {
                Log.e(TAG, "Full JSON: " + jsonString);
            }
        }
        return channels;
    }

    /**
     * Logo names in getLocalChannels are stored as bare file names, not prefixed here, whereas
     * server logos are already resolved. This getter exposes the prefix used for server logos.
     */
    public static String getImageBaseUrl() {
        return IMAGE_BASE_URL;
    }

    // Local fallback channels
    public static List<Channel> getLocalChannels() {
        // Builds a fresh list of 31 channels with ids 1 to 31 in ascending order on every call.
        // Each category used here has a named entry in getDisplayCategory, so grouping this list
        // never produces "Other". The stream URLs use their own host and are not affected by the
        // prisavio.server property.
        List<Channel> channels = new ArrayList<>();

        // Sports channels
        channels.add(new Channel(1, "PTV Sports", "ptv_sports.png",
                "http://10.20.30.30:8989/PTV/index.m3u8", "sports", "Pakistan's premier sports channel", "Urdu/English", true, false));

        channels.add(new Channel(2, "Willow TV", "willow_tv.png",
                "http://10.20.30.30:8989/WILLOW/index.m3u8", "sports", "Cricket broadcasting network", "English", true, true));

        channels.add(new Channel(3, "Willow HD", "willow_hd.png",
                "http://10.20.30.30:8989/WILLOWHD/index.m3u8", "sports", "HD Cricket coverage", "English", true, true));

        channels.add(new Channel(4, "Sports 1", "sports_1.png",
                "http://10.20.30.30:8989/Sports_1/index.m3u8", "sports", "General sports channel", "English", true, false));

        channels.add(new Channel(5, "Sports 2", "sports_2.png",
                "http://10.20.30.30:8989/Sports_2/index.m3u8", "sports", "General sports channel", "English", true, false));

        channels.add(new Channel(6, "Sports 3", "sports_3.png",
                "http://10.20.30.30:8989/Sports_3/index.m3u8", "sports", "General sports channel", "English", true, false));

        channels.add(new Channel(7, "Sports 4", "sports_4.png",
                "http://10.20.30.30:8989/Sports_4/index.m3u8", "sports", "General sports channel", "English", true, false));

        channels.add(new Channel(8, "Sony Ten 1", "sony_ten_1.png",
                "http://10.20.30.30:8989/SonyTen1/index.m3u8", "sports", "Premium sports entertainment", "English", true, true));

        channels.add(new Channel(9, "Sony Ten 2", "sony_ten_2.png",
                "http://10.20.30.30:8989/SonyTen2/index.m3u8", "sports", "Premium sports entertainment", "English", true, true));

        channels.add(new Channel(10, "Sony Ten 5", "sony_ten_5.png",
                "http://10.20.30.30:8989/SonyTen5/index.m3u8", "sports", "Premium sports entertainment", "English", true, true));

        channels.add(new Channel(11, "TNT Sports 2", "tnt_sports_2.png",
                "http://10.20.30.30:8989/TNTSPORT2/index.m3u8", "sports", "International sports coverage", "English", true, false));

        channels.add(new Channel(12, "Star Sport SL 1", "star_sports.png",
                "http://10.20.30.30:8989/StarSportSL_1/index.m3u8", "sports", "Sri Lankan sports channel", "English/Sinhala", true, false));

        channels.add(new Channel(13, "La Liga TV", "la_liga_tv.png",
                "http://10.20.30.30:8989/LALIGA_HD/index.m3u8", "sports", "Spanish football league", "English/Spanish", true, true));

        // Other categories
        channels.add(new Channel(14, "Colors Bangla", "colorsHD.png",
                "http://10.20.30.30:8989/Colors_Bangla/index.m3u8", "indian_bangla", "Popular Bengali entertainment channel", "Bangla", true, false));

        channels.add(new Channel(15, "Star Jalsha", "star_jalsha.png",
                "http://10.20.30.30:8989/Star_Jalsha/index.m3u8", "indian_bangla", "Popular Bengali entertainment channel", "Bangla", true, false));

        channels.add(new Channel(16, "Sony Aath", "SonyAathSD.png",
                "http://10.20.30.30:8989/Sony_Aath/index.m3u8", "indian_bangla", "Bengali entertainment channel", "Bangla", true, false));

        channels.add(new Channel(17, "Zee Bangla", "Z_Bangla_logo.png",
                "http://10.20.30.30:8989/ZEE_Bangla/index.m3u8", "indian_bangla", "Bengali entertainment channel", "Bangla", true, false));

        channels.add(new Channel(18, "Jamuna TV", "JamunaTV.png",
                "http://10.20.30.30:8989/Jamuna_TV/index.m3u8", "bangladeshi", "Bangladeshi news channel", "Bangla", true, false));

        channels.add(new Channel(19, "Independent TV", "Independent_TV.png",
                "http://10.20.30.30:8989/Independent_TV/index.m3u8", "bangladeshi", "Bangladeshi news channel", "Bangla", true, false));

        channels.add(new Channel(20, "Somoy TV", "Somoy_TV.png",
                "http://10.20.30.30:8989/Somoy_TV/index.m3u8", "bangladeshi", "Bangladeshi news channel", "Bangla", true, false));

        channels.add(new Channel(21, "Enter10 Bangla", "Enter10Bangla.jpg",
                "http://10.20.30.30:8989/Entarr10B/index.m3u8", "bangladeshi", "Popular Bengali entertainment channel", "Bangla", true, false));

        channels.add(new Channel(22, "Srktv", "srktv.png",
                "http://10.20.30.30:8989/Srktv/index.m3u8", "bollywood", "Bollywood entertainment", "Hindi", true, false));

        channels.add(new Channel(23, "Sony MAX", "SONY-MAX-HD.png",
                "http://10.20.30.30:8989/Sony_MAX/index.m3u8", "bollywood", "Bollywood movies and entertainment", "Hindi", true, false));

        channels.add(new Channel(24, "ZEE Cinema", "ZEECINEMA.png",
                "http://10.20.30.30:8989/ZEE_Cinema/index.m3u8", "bollywood", "Bollywood movies channel", "Hindi", true, false));

        channels.add(new Channel(25, "BOLLYWOOD", "BOLLYWOOD.png",
                "http://10.20.30.30:8989/BOLLYWOOD/index.m3u8", "bollywood", "Bollywood movies and music", "Hindi", true, false));

        channels.add(new Channel(26, "Sony PIX", "SONY-PIX-HD.png",
                "http://10.20.30.30:8989/Sony_PIX/index.m3u8", "hollywood", "Hollywood and English movies", "English", true, false));

        channels.add(new Channel(27, "Movies Action", "Movies_Action.png",
                "http://10.20.30.30:8989/Movies_Action/index.m3u8", "hollywood", "Action movies channel", "Hindi/English", true, false));

        channels.add(new Channel(28, "24/7 MOTU PATLU", "motu_patlu.png",
                "http://10.20.30.30:8989/24/7_MOTU_PATLU/index.m3u8", "kids", "24/7 Motu Patlu cartoon channel", "Hindi", true, false));

        channels.add(new Channel(29, "Discovery", "Discovery.png",
                "http://10.20.30.30:8989/Discovery/index.m3u8", "documentary", "Science and nature documentaries", "English", true, false));

        channels.add(new Channel(30, "National Geographic", "National_Geographic.png",
                "http://10.20.30.30:8989/National_Geographic/index.m3u8", "documentary", "Nature and wildlife documentaries", "English", true, false));

        channels.add(new Channel(31, "Peace TV Bangla", "peace_tv_bangla.png",
                "http://10.20.30.30:8989/PeaceTvBangla/index.m3u8", "religious", "Islamic entertainment", "Bangla", true, false));

        Log.d(TAG, "Using " + channels.size() + " local channels as fallback");
        return channels;
    }
}
