/*
 * Sends app and playback events as JSON POST requests to one fixed stats endpoint, each tagged
 * with an install id kept in shared preferences and a session id drawn once per instance. Callers
 * obtain the single instance through get() and then call event, heartbeat or firstOpen. These
 * build the payload on the calling thread and deliver it on one background thread, while
 * eventBlocking delivers on the caller's thread. A failed send, unless it is a heartbeat, is
 * stored as a JSON array in preferences, and every later delivery first retries that array in
 * order. queue and flushPending lock the instance so the stored array is not rewritten by two
 * threads at once.
 */
package vodka.ru.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsClient {
    private static final String ENDPOINT = "https://stats.example/analytics.php";
    private static final String PREFS = "ru_vodka_analytics";
    private static final String INSTALL_ID = "install_id";
    private static final String FIRST_OPEN_SENT = "first_open_sent";
    private static final String PENDING_EVENTS = "pending_events";
    /**
     * Cap on the stored retry array: queue keeps the newest 99 entries and appends the new one, so
     * the array never exceeds 100.
     */
    private static final int MAX_PENDING = 100;

    private static AnalyticsClient instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final String installId;
    /**
     * A fresh UUID per instance, so all events from one process share it, while install_id
     * survives restarts.
     */
    private final String sessionId = UUID.randomUUID().toString();
    /**
     * One worker thread runs asynchronous deliveries one at a time in submission order, so they
     * never overlap with each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Creates the instance lazily on the first call; the context passed to later calls is ignored.
     */
    public static synchronized AnalyticsClient get(Context context) {
        if (instance == null) instance = new AnalyticsClient(context);
        return instance;
    }

    private AnalyticsClient(Context context) {
        // Holds the application context so the long-lived singleton does not keep a shorter-lived
        // context such as an Activity alive.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // On first run no id is stored, so one is generated and saved; apply writes in the
        // background, but the in-memory value is used at once.
        String id = preferences.getString(INSTALL_ID, "");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(INSTALL_ID, id).apply();
        }
        installId = id;
    }

    public void firstOpen() {
        // The flag is set before sending, so a repeat call never produces a second first_open,
        // even while the first is still in flight; a failed send is queued for retry like any
        // non-heartbeat event.
        if (preferences.getBoolean(FIRST_OPEN_SENT, false)) return;
        preferences.edit().putBoolean(FIRST_OPEN_SENT, true).apply();
        event("first_open", null, 0, 0, "idle", null);
    }

    public void event(String type, Song song, long positionMs, long durationMs, String state, JSONObject meta) {
        // Built on the caller's thread, so online and network_type describe the moment of the
        // call, not the moment of delivery.
        final JSONObject payload = buildPayload(type, song, positionMs, durationMs, state, meta);
        // Heartbeats are not queued for later delivery when sending fails.
        executor.execute(() -> deliver(payload, !"heartbeat".equals(type)));
    }

    public void heartbeat(Song song, long positionMs, long durationMs, String state) {
        event("heartbeat", song, positionMs, durationMs, state, null);
    }

    /**
     * Blocks the caller through the queued events and this post, each post allowing up to 5 s to
     * connect and 5 s to read; position and duration are sent as 0. Returns true only if the queue
     * emptied and this event got a 2xx reply.
     */
    public boolean eventBlocking(String type, Song song, String state, JSONObject meta) {
        final JSONObject payload = buildPayload(type, song, 0, 0, state, meta);
        return deliver(payload, true);
    }

    private JSONObject buildPayload(String type, Song song, long positionMs, long durationMs, String state, JSONObject meta) {
        final JSONObject payload = new JSONObject();
        // Any JSON exception stops the remaining puts silently, and the payload goes out with
        // whatever fields were already set.
        try {
            payload.put("install_id", installId);
            payload.put("session_id", sessionId);
            payload.put("event", type);
            payload.put("online", isOnline());
            payload.put("network_type", networkType());
            payload.put("state", state == null ? "" : state);
            // Negative positions or durations are clamped, e.g. -500 becomes 0.
            payload.put("position_ms", Math.max(0, positionMs));
            payload.put("duration_ms", Math.max(0, durationMs));
            payload.put("device", deviceInfo());
            if (song != null) {
                JSONObject songPayload = new JSONObject();
                songPayload.put("id", song.id);
                songPayload.put("track", song.track);
                songPayload.put("title", song.displayTitle());
                payload.put("song", songPayload);
            }
            if (meta != null) payload.put("meta", meta);
        } catch (Exception ignored) {}
        return payload;
    }

    private JSONObject deviceInfo() {
        final JSONObject info = new JSONObject();
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            info.put("device", Build.DEVICE);
            info.put("android_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("app_version", BuildConfig.VERSION_NAME);
            info.put("app_version_code", BuildConfig.VERSION_CODE);
            info.put("locale", Locale.getDefault().toLanguageTag());
            info.put("timezone", TimeZone.getDefault().getID());
            // Width, height and density, e.g. 1080x2400@420.
            info.put("screen", metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi);
        } catch (Exception ignored) {}
        return info;
    }

    private boolean deliver(JSONObject payload, boolean queueOnError) {
        // Older queued events go out before this one so the server sees them in order. While any
        // stay queued, this one is not posted, so it cannot overtake them.
        boolean delivered = flushPending() && post(payload);
        if (!delivered && queueOnError) queue(payload);
        // false covers both a failed post and a queue that could not be emptied; in the second
        // case this event is queued behind the rest.
        return delivered;
    }

    private boolean post(JSONObject payload) {
        HttpURLConnection connection = null;
        try {
            // Each call opens a new connection, and it is closed in the finally block whether the
            // post succeeds or fails.
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", "ru.vodka-Android/" + BuildConfig.VERSION_NAME);
            final byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends a Content-Length header and writes the body straight to
            // the connection.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int code = connection.getResponseCode();
            // Only 2xx replies count as delivered; any other code, a timeout or an exception
            // returns false.
            return code >= 200 && code < 300;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    // Keeps at most MAX_PENDING events, dropping the oldest ones.
    private synchronized void queue(JSONObject payload) {
        try {
            JSONArray pending = new JSONArray(preferences.getString(PENDING_EVENTS, "[]"));
            final JSONArray trimmed = new JSONArray();
            // With 120 stored entries, start is 21, so entries 21 to 119 (99 of them) are copied
            // and the new payload makes 100. If the stored text cannot be parsed, the exception is
            // swallowed and this payload is not stored.
            int start = Math.max(0, pending.length() - (MAX_PENDING - 1));
            for (int i = start; i < pending.length(); i++) trimmed.put(pending.getJSONObject(i));
            trimmed.put(payload);
            preferences.edit().putString(PENDING_EVENTS, trimmed.toString()).apply();
        } catch (Exception ignored) {}
    }

    // Sends queued events in order; after the first failure the rest stay queued. Returns false
    // when some stay queued.
    private synchronized boolean flushPending() {
        boolean failed = false;
        // The lock is held during every network post here, so a concurrent queue call waits until
        // the flush finishes.
        try {
            JSONArray pending = new JSONArray(preferences.getString(PENDING_EVENTS, "[]"));
            // An empty queue returns true without rewriting preferences.
            if (pending.length() == 0) return true;
            final JSONArray remaining = new JSONArray();
            for (int i = 0; i < pending.length(); i++) {
                final JSONObject item = pending.getJSONObject(i);
                // Once one post fails, the short-circuit skips posting the rest, so they are kept
                // in their original order. For A, B and C where B fails, C is not tried, [B, C] is
                // stored and the method returns false.
                if (failed || !post(item)) {
                    failed = true;
                    remaining.put(item);
                }
            }
            preferences.edit().putString(PENDING_EVENTS, remaining.toString()).apply();
        } catch (Exception ignored) {}
        // If parsing throws, failed is still false, so the caller goes on to post its own event.
        return !failed;
    }

    private boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network network = manager == null ? null : manager.getActiveNetwork();
        final NetworkCapabilities capabilities = network == null || manager == null ? null : manager.getNetworkCapabilities(network);
        // Requires both the internet and validated capabilities; a missing manager, network or
        // capabilities object gives false.
        return capabilities != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private String networkType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network network = manager == null ? null : manager.getActiveNetwork();
        final NetworkCapabilities capabilities = network == null || manager == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null) return "offline";
        // Transports are checked in this order, so a network that reports both Wi-Fi and VPN is
        // reported as wifi.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        return "other";
    }
}
