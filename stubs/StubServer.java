/*
 * Stub server: stands in for the three hosts that the app names and that can't be reached here.
 *   stats.example        POST /analytics.php             analytics events, kept as they arrive
 *   apk.songbox.example  GET  /api/songs.php             the full catalog
 *                        GET  /api/songs.php?mode=app-meta  the catalog status, computed from it
 *   music-host.example   GET  /stream.php?id=…&br=128    each known song as a short PCM WAV
 * One HTTPS server on 127.0.0.1:443 plays all three: the JVM's hosts file points their names at
 * this machine and the stub's own certificate is the trust store (pom.xml, surefire's argLine).
 * It works from a copy of catalog.json beside this file, read on each request, so a test can add
 * a song; events go to a file, one JSON object a line.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final int LATEST = 10;
    private static final int SAMPLE_RATE = 44_100;

    private static HttpsServer server;

    private StubServer() {}

    /** The catalog that the stub serves; a test may rewrite it. */
    public static Path catalog() {
        return Paths.get(System.getProperty("stub.work", "target"), "stub-catalog.json");
    }

    /** The catalog as the stub reads it on each request. */
    public static JSONObject readCatalog() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(catalog()), StandardCharsets.UTF_8));
    }

    private static Path eventLog() {
        return Paths.get(System.getProperty("stub.work", "target"), "stub-events.jsonl");
    }

    /** Starts the server once, with a fresh copy of the catalog and no events. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Files.copy(Paths.get(System.getProperty("stub.dir", "stubs"), "catalog.json"), catalog(), StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(eventLog());
        listen();
    }

    /** Stops answering, as an unreachable server would, until resume(). */
    public static synchronized void pause() {
        server.stop(0);
    }

    public static synchronized void resume() throws Exception {
        listen();
    }

    private static void listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/test-tls.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    /** The analytics events received so far, in order. */
    public static synchronized List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        if (!Files.exists(eventLog())) return events;
        for (String line : Files.readAllLines(eventLog(), StandardCharsets.UTF_8)) events.add(new JSONObject(line));
        return events;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            if (path.equals("/analytics.php") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject event;
                try {
                    event = new JSONObject(body);
                } catch (Exception badJson) {
                    send(exchange, 400, "application/json", "{\"ok\":false}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                synchronized (StubServer.class) {
                    Files.write(eventLog(), (event + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/songs.php")) {
                JSONObject catalog = readCatalog();
                String body = "app-meta".equals(parameter(query, "mode")) ? status(catalog).toString() : catalog.toString();
                send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream.php")) {
                JSONObject song = find(parameter(query, "id"));
                if (song == null) send(exchange, 404, "text/plain", "no such song".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "audio/wav", wav(song.optInt("track")));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            // An unreadable catalog file answers as a broken server would.
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject status(JSONObject catalog) throws Exception {
        JSONArray songs = catalog.getJSONArray("songs");
        List<JSONObject> byTrack = new ArrayList<>();
        int maxTrack = 0;
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            byTrack.add(song);
            maxTrack = Math.max(maxTrack, song.optInt("track"));
        }
        byTrack.sort((left, right) -> Integer.compare(right.optInt("track"), left.optInt("track")));
        JSONArray latest = new JSONArray();
        for (JSONObject song : byTrack.subList(0, Math.min(LATEST, byTrack.size()))) {
            latest.put(new JSONObject().put("id", song.optString("id")).put("track", song.optInt("track"))
                    .put("title", song.optString("title")));
        }
        return new JSONObject().put("app_version", catalog.optString("app_version")).put("total", songs.length())
                .put("max_track", maxTrack).put("latest", latest);
    }

    private static JSONObject find(String id) throws Exception {
        JSONArray songs = readCatalog().getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            if (songs.getJSONObject(i).optString("id").equals(id)) return songs.getJSONObject(i);
        }
        return null;
    }

    /** One second of 16-bit stereo PCM: a tone whose pitch follows the track number. */
    private static byte[] wav(int track) {
        int frames = SAMPLE_RATE;
        int dataSize = frames * 4;
        ByteBuffer out = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 4).putShort((short) 4).putShort((short) 16);
        out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        double hz = 220 + 20 * track;
        for (int i = 0; i < frames; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
            out.putShort(sample).putShort(sample);
        }
        return out.array();
    }

    private static String parameter(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
