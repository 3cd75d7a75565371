/*
 * Checks how ApiManager.fetchChannelGroups turns a channels JSON body into category groups, and
 * how Channel resolves logos. It serves that body from a one-shot HttpServer on the port that
 * prisavio.server names. groupsFrom starts the server, waits for the callback through a
 * CompletableFuture and stops the server again, so each call holds the port only while it runs.
 */
package com.prisavio;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {
    private static String channel(int id, String logoUrl, String category) {
        // Writes all nine fields that the Channel constructor takes. The test drops the language
        // field by matching the exact text ",\"language\":\"l\"" written here, so changing that
        // part of the format breaks the test.
        return "{\"id\":" + id + ",\"name\":\"Channel " + id + "\",\"logoUrl\":\"" + logoUrl
                + "\",\"streamUrl\":\"http://127.0.0.1:1/" + id + ".m3u8\",\"category\":\"" + category
                + "\",\"description\":\"d\",\"language\":\"l\",\"isActive\":true,\"isPremium\":false}";
    }

    /** Serves one body where prisavio.server points and returns the groups that the app makes of it. */
    private static Map<String, List<Channel>> groupsFrom(String body) throws Exception {
        // Binds the same port as the app's server address, so nothing else, such as a
        // StandInServer from Harness.start, may hold that port while this runs.
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", URI.create(Harness.SERVER).getPort()), 0);
        server.createContext("/api/channels.php", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            CompletableFuture<Map<String, List<Channel>>> groups = new CompletableFuture<>();
            ApiManager.fetchChannelGroups(RuntimeEnvironment.getApplication(), new ApiManager.ChannelGroupsCallback() {
                @Override
                public void onSuccess(Map<String, List<Channel>> channelGroups) {
                    groups.complete(channelGroups);
                }

                @Override
                public void onError(String error) {
                    // An error reaches the test as an ExecutionException thrown by get, with the
                    // message inside its AssertionError cause.
                    groups.completeExceptionally(new AssertionError(error));
                }
            });
            // Waits at most 20 seconds; if no callback has come by then, get throws a
            // TimeoutException and the test fails.
            return groups.get(20, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parsesLogosCategoriesAndStopsAtAChannelMissingAField() throws Exception {
        String missingLanguage = channel(3, "c.png", "news").replace(",\"language\":\"l\"", "");
        Map<String, List<Channel>> groups = groupsFrom("{\"channels\":[" + channel(1, "a.png", "news") + ","
                + channel(2, "http://127.0.0.1:1/b.png", "Sports") + "," + missingLanguage + ","
                + channel(4, "d.png", "kids") + "]}");

        // Channel 2's "Sports" is not "sports"; channel 3 ends the parse, so channel 4 is dropped
        assertEquals(Set.of("News", "Other"), groups.keySet());
        assertEquals(1, groups.get("News").size());
        assertEquals(1, groups.get("Other").size());
        // "a.png" has no http prefix, so it gets the image base put in front of it, which the
        // expected value shows to be the server address plus "/images/"; the absolute logo checked
        // next comes back unchanged.
        assertEquals(Harness.SERVER + "/images/a.png", groups.get("News").get(0).getLogoUrl());
        assertEquals("http://127.0.0.1:1/b.png", groups.get("Other").get(0).getLogoUrl());
        // The built-in list holds relative logos too
        assertEquals(Harness.SERVER + "/images/ptv_sports.png", ApiManager.getLocalChannels().get(0).getLogoUrl());
    }
}
