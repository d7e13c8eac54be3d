/*
 * Checks a remote status endpoint for catalog changes, records whether a full catalog refresh is
 * needed, keeps a persisted list of newly found songs and posts a notification about them. check
 * fetches the status, compares its version with the cached catalog version and diffs the status's
 * latest songs against the cached list by id. A version change sets a persisted flag that
 * refreshCatalog clears after downloading and saving the full catalog. New songs are merged into a
 * JSON-encoded pending list and announced at most once per non-empty version, with all of this
 * state kept in the one private preferences file returned by preferences().
 */
package vodka.ru.player;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogUpdateSupport {
    private static final String STATUS_URL = "https://apk.songbox.example/api/songs.php?mode=app-meta";
    private static final String CATALOG_URL = "https://apk.songbox.example/api/songs.php";
    private static final String PREFS = "ru_vodka_catalog_updates";
    private static final String REFRESH_REQUIRED = "refresh_required";
    private static final String LAST_NOTIFIED_VERSION = "last_notified_version";
    private static final String PENDING_SONGS = "pending_new_songs";
    private static final String CHANNEL_ID = "ru_vodka_new_songs";
    private static final int NOTIFICATION_ID = 75601;

    /**
     * Server status snapshot; version, total and maxTrack fall back to an empty string and 0 when
     * the response lacks them, and latest holds only entries with a non-empty id and title.
     */
    static final class Status {
        final String version;
        final int total;
        final int maxTrack;
        final ArrayList<Song> latest;

        Status(String version, int total, int maxTrack, ArrayList<Song> latest) {
            this.version = version;
            this.total = total;
            this.maxTrack = maxTrack;
            this.latest = latest;
        }
    }

    /**
     * changed is true only when the server reported a non-empty version that differs from the
     * cached one; newSongs is sorted by track, highest first.
     */
    static final class CheckResult {
        final Status status;
        final boolean changed;
        final ArrayList<Song> newSongs;

        CheckResult(Status status, boolean changed, ArrayList<Song> newSongs) {
            this.status = status;
            this.changed = changed;
            this.newSongs = newSongs;
        }
    }

    private CatalogUpdateSupport() {}

    /**
     * Network and parse errors propagate before any preference is written, because fetchStatus
     * runs before both writes. The refresh flag is only set here, never cleared, so it stays true
     * until markCatalogCurrent runs. Example: cached version "5" and server version "6" set the
     * flag even when no new ids appear.
     */
    static CheckResult check(Context context) throws Exception {
        Context app = context.getApplicationContext();
        CatalogCache cache = new CatalogCache(app);
        ArrayList<Song> cached = cache.load();
        Status status = fetchStatus();
        // An empty server version never counts as a change, so a response without a version leaves
        // the flag as it was.
        boolean changed = !status.version.isEmpty() && !status.version.equals(cache.version());
        // Returns an empty list when nothing is cached, so a first run with an empty cache does
        // not report every latest song as new.
        ArrayList<Song> fresh = findNewSongs(cached, status.latest);
        if (changed) preferences(app).edit().putBoolean(REFRESH_REQUIRED, true).apply();
        if (!fresh.isEmpty()) {
            addPendingSongs(app, fresh);
            notifyNewSongs(app, status.version, fresh);
        }
        return new CheckResult(status, changed, fresh);
    }

    static boolean refreshRequired(Context context) {
        return preferences(context).getBoolean(REFRESH_REQUIRED, false);
    }

    static void markCatalogCurrent(Context context) {
        preferences(context).edit().putBoolean(REFRESH_REQUIRED, false).apply();
    }

    static ArrayList<Song> pendingSongs(Context context) {
        return decodeSongs(preferences(context).getString(PENDING_SONGS, "[]"));
    }

    /**
     * Existing entries stay first and discovered ones are appended; null songs, empty ids and ids
     * already present are skipped, so ids in the stored list stay unique. Example: pending [A]
     * plus discovered [A, B] gives [A, B], which is then sorted by track, highest first, before
     * being written back.
     */
    static void addPendingSongs(Context context, ArrayList<Song> discovered) {
        if (discovered == null || discovered.isEmpty()) return;
        ArrayList<Song> result = pendingSongs(context);
        HashSet<String> ids = new HashSet<>();
        for (Song song : result) ids.add(song.id);
        for (Song song : discovered) {
            if (song == null || song.id.isEmpty() || !ids.add(song.id)) continue;
            result.add(song);
        }
        result.sort((left, right) -> Integer.compare(right.track, left.track));
        preferences(context).edit().putString(PENDING_SONGS, encodeSongs(result)).apply();
    }

    static void clearPendingSongs(Context context) {
        preferences(context).edit().remove(PENDING_SONGS).apply();
    }

    /**
     * Returns without notifying when the list is empty, when this non-empty version was already
     * announced, when notification permission is denied on API 33 or later, or when no manager is
     * available; in those cases the last-notified version is not updated. An empty version is
     * never recorded, so it never suppresses a later notification.
     */
    static void notifyNewSongs(Context context, String version, ArrayList<Song> discovered) {
        if (discovered == null || discovered.isEmpty()) return;
        SharedPreferences prefs = preferences(context);
        if (!version.isEmpty() && version.equals(prefs.getString(LAST_NOTIFIED_VERSION, ""))) return;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Channels are required from API 26; creating one whose id already exists does not reset
        // the settings the user chose for it.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Новые песни ru.vodka", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Сообщает о новых песнях в плеере ru.vodka");
            manager.createNotificationChannel(channel);
        }

        // Tapping the notification brings MainActivity forward, reusing an instance already on top
        // instead of stacking a new one.
        Intent intent = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = discovered.size() == 1 ? "Появилась новая песня" : "Появились новые песни: " + discovered.size();
        Notification.InboxStyle style = new Notification.InboxStyle().setBigContentTitle(title);
        // The expanded view lists at most six titles. Example: with 9 songs, six lines are shown
        // and the summary counts the remaining 3.
        int shown = Math.min(6, discovered.size());
        for (int i = 0; i < shown; i++) style.addLine(discovered.get(i).displayTitle());
        if (discovered.size() > shown) style.setSummaryText("И ещё " + (discovered.size() - shown));

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Новые песни ru.vodka")
                .setContentText(title)
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_RECOMMENDATION);
        // A fixed id makes each new notification replace the previous one instead of adding
        // another.
        manager.notify(NOTIFICATION_ID, builder.build());
        if (!version.isEmpty()) prefs.edit().putString(LAST_NOTIFIED_VERSION, version).apply();
    }

    /**
     * Fetches the full catalog, stores it with the server's version and clears refreshRequired.
     * Errors propagate before anything is stored, so the cached list stays.
     */
    static ArrayList<Song> refreshCatalog(Context context) throws Exception {
        JSONObject root = fetchJson(CATALOG_URL);
        ArrayList<Song> songs = CatalogCache.parseSongs(root.optJSONArray("songs"));
        new CatalogCache(context.getApplicationContext()).save(songs, root.optString("app_version", ""));
        // If saving throws, this line is not reached and the refresh flag stays set for the next
        // attempt.
        markCatalogCurrent(context);
        return songs;
    }

    /**
     * Entries without an id or a title are dropped, and a missing track reads as 0.
     */
    private static Status fetchStatus() throws Exception {
        // Timestamp parameter keeps intermediate caches from serving a stale status.
        JSONObject root = fetchJson(STATUS_URL + "&t=" + System.currentTimeMillis());
        ArrayList<Song> latest = new ArrayList<>();
        JSONArray array = root.optJSONArray("latest");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String title = item.optString("title", "");
                if (!id.isEmpty() && !title.isEmpty()) latest.add(new Song(id, item.optInt("track"), title, 0L, ""));
            }
        }
        return new Status(root.optString("app_version", ""), root.optInt("total", 0),
                root.optInt("max_track", 0), latest);
    }

    /**
     * Seven-second connect and read timeouts bound each call, any response code outside 200–299
     * throws with the code in the message, and the connection is disconnected on both success and
     * failure.
     */
    private static JSONObject fetchJson(String url) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "ru.vodka-Android/" + BuildConfig.VERSION_NAME);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("catalog_status_http_" + code);
            StringBuilder body = new StringBuilder();
            try (InputStream in = connection.getInputStream();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) body.append(line);
            }
            return new JSONObject(body.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A latest song counts as new only if its id is absent from the cached list; the result is
     * sorted by track, highest first.
     */
    private static ArrayList<Song> findNewSongs(ArrayList<Song> cached, ArrayList<Song> latest) {
        ArrayList<Song> result = new ArrayList<>();
        if (cached == null || cached.isEmpty()) return result;
        HashSet<String> ids = new HashSet<>();
        for (Song song : cached) ids.add(song.id);
        for (Song song : latest) if (!ids.contains(song.id)) result.add(song);
        result.sort((left, right) -> Integer.compare(right.track, left.track));
        return result;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Only id, track and title are stored, the fields decodeSongs reads back; if a put throws, the
     * loop stops and the entries written so far are kept.
     */
    private static String encodeSongs(ArrayList<Song> songs) {
        JSONArray array = new JSONArray();
        try {
            for (Song song : songs) {
                JSONObject item = new JSONObject();
                item.put("id", song.id);
                item.put("track", song.track);
                item.put("title", song.title);
                array.put(item);
            }
        } catch (Exception ignored) {}
        return array.toString();
    }

    /**
     * Malformed stored text yields the entries parsed before the error, or an empty list, instead
     * of throwing; a null value parses as an empty array, and entries without an id or title are
     * dropped.
     */
    private static ArrayList<Song> decodeSongs(String raw) {
        ArrayList<Song> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String id = item.optString("id", "");
                String title = item.optString("title", "");
                if (!id.isEmpty() && !title.isEmpty()) result.add(new Song(id, item.optInt("track"), title, 0L, ""));
            }
        } catch (Exception ignored) {}
        return result;
    }
}
