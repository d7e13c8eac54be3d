/*
 * Keeps the song catalog in one JSON file holding saved_at, version and a songs array, written
 * through AtomicFile so a save either replaces the whole file or leaves the previous one. load,
 * savedAt and version each read and parse the whole file on their own. Read failures return an
 * empty list, 0 or an empty string instead of throwing. isFresh compares saved_at with the current
 * clock, and the one-argument save writes the songs under the version already stored.
 */
package vodka.ru.player;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Song catalog cached as a JSON file in the app's files directory.
 */
public final class CatalogCache {
    private final AtomicFile file;

    public CatalogCache(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "songs-catalog.json"));
    }

    public ArrayList<Song> load() {
        final ArrayList<Song> songs = new ArrayList<>();
        try {
            final byte[] bytes = file.readFully();
            final JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // A missing songs key gives null, which parseSongs turns into an empty list.
            songs.addAll(parseSongs(root.optJSONArray("songs")));
        } catch (Exception ignored) {
            // A missing or corrupted cache simply means there is no local copy.
        }
        return songs;
    }

    /**
     * Reads catalog entries as this file and the server's full catalog both hold them.
     */
    static ArrayList<Song> parseSongs(JSONArray array) {
        // Entries that are not objects, or that lack a non-empty id or title, are skipped; missing
        // track and size320 become 0, and video_file becomes an empty string.
        final ArrayList<Song> songs = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                final String id = item.optString("id", "");
                final String title = item.optString("title", "");
                if (!id.isEmpty() && !title.isEmpty()) {
                    songs.add(new Song(
                        id,
                        item.optInt("track"),
                        title,
                        item.optLong("size320"),
                        item.optString("video_file", "")
                    ));
                }
            }
        }
        return songs;
    }

    public long savedAt() {
        try {
            final byte[] bytes = file.readFully();
            final JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // 0 means no readable cache, and isFresh treats it as stale.
            return root.optLong("saved_at", 0L);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    public String version() {
        try {
            final byte[] bytes = file.readFully();
            final JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            return root.optString("version", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    public boolean isFresh(long maxAgeMs) {
        final long savedAt = savedAt();
        final long age = System.currentTimeMillis() - savedAt;
        // With saved_at 1,000,000, now 1,060,000 and maxAgeMs 300,000, age is 60,000, so the
        // result is true. A negative age, from a clock that moved backwards, counts as stale.
        return savedAt > 0L && age >= 0L && age < maxAgeMs;
    }

    public void save(List<Song> songs, String version) {
        FileOutputStream output = null;
        try {
            final JSONArray array = new JSONArray();
            for (Song song : songs) {
                final JSONObject item = new JSONObject();
                item.put("id", song.id);
                item.put("track", song.track);
                item.put("title", song.title);
                item.put("size320", song.size320);
                item.put("video_file", song.videoFile);
                array.put(item);
            }

            final JSONObject root = new JSONObject();
            // The time is stamped at write time, so every save restarts the freshness window.
            root.put("saved_at", System.currentTimeMillis());
            root.put("version", version == null ? "" : version);
            root.put("songs", array);

            final byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception ignored) {
            // Discard the partial write; the previous file stays intact.
            if (output != null) file.failWrite(output);
        }
    }

    public void save(List<Song> songs) {
        // Reads the stored version first; with no readable file, an empty string is written.
        save(songs, version());
    }
}
