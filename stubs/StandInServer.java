/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the channel
 * server (GET /api/channels.php, logos under /images/) and the HLS stream server
 * (/<channel>/index.m3u8). It listens on 127.0.0.1 only, on the port it is given, and reads the
 * folder it is given on each request: channels.txt, the channel list, and images/, the logos,
 * each kept as base64 text so that the tree holds no binary file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class StandInServer {
    private static final int SEGMENTS = 3;
    /** AAC frames per segment: 43 frames of 1024 samples at 44.1 kHz last about a second. */
    private static final int FRAMES_PER_SEGMENT = 43;

    private final HttpServer server;
    private final Path dir;

    public StandInServer(int port, Path dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            if (path.equals("/api/channels.php")) {
                send(exchange, 200, "application/json", channelsJson(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/")) {
                Path image = dir.resolve("images").resolve(path.substring(8) + ".b64");
                if (path.indexOf('/', 8) < 0 && Files.isRegularFile(image)) {
                    send(exchange, 200, "image/png", Base64.getMimeDecoder().decode(Files.readAllBytes(image)));
                } else {
                    send(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                stream(exchange, path);
            }
        } catch (IOException e) {
            // A list that can't be read answers as a server whose data is missing
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One row a channel: key, name, category, language, premium, logo, description, tab-separated. */
    private List<String[]> channels() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve("channels.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private String channelsJson(String base) throws IOException {
        StringBuilder json = new StringBuilder("{\"channels\":[");
        List<String[]> rows = channels();
        for (int i = 0; i < rows.size(); i++) {
            String[] row = rows.get(i);
            json.append(i == 0 ? "" : ",")
                    .append("{\"id\":").append(i + 1)
                    .append(",\"name\":").append(quote(row[1]))
                    // An absolute logo names this server as {base}; a relative one stays as it is
                    .append(",\"logoUrl\":").append(quote(row[5].replace("{base}", base)))
                    .append(",\"streamUrl\":").append(quote(base + "/" + row[0] + "/index.m3u8"))
                    .append(",\"category\":").append(quote(row[2]))
                    .append(",\"description\":").append(quote(row[6]))
                    .append(",\"language\":").append(quote(row[3]))
                    .append(",\"isActive\":true")
                    .append(",\"isPremium\":").append(Boolean.parseBoolean(row[4]))
                    .append("}");
        }
        return json.append("]}").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** /<channel>/index.m3u8 is an HLS media playlist of SEGMENTS AAC segments that are made here. */
    private void stream(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        boolean known = false;
        if (parts.length == 3) {
            for (String[] row : channels()) {
                known |= row[0].equals(parts[1]);
            }
        }
        if (!known) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (parts[2].equals("index.m3u8")) {
            StringBuilder playlist = new StringBuilder(
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i < SEGMENTS; i++) {
                playlist.append("#EXTINF:1.0,\nsegment").append(i).append(".aac\n");
            }
            playlist.append("#EXT-X-ENDLIST\n");
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].matches("segment[0-" + (SEGMENTS - 1) + "]\\.aac")) {
            send(exchange, 200, "audio/aac", adtsFrames());
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** ADTS frames of AAC LC, 44.1 kHz, stereo: a 7-byte header and a few payload bytes each. */
    private static byte[] adtsFrames() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 7 + 4;
        for (int i = 0; i < FRAMES_PER_SEGMENT; i++) {
            out.writeBytes(new byte[] {
                    (byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC,
                    0x21, 0x10, 0x04, 0x60});
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
