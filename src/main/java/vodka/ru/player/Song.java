/*
 * Holds one track's metadata and builds its stream, download and video URLs from a fixed base
 * address, escaping the id with Uri.encode. Streams ask for bitrate 128 and downloads for 320.
 */
package vodka.ru.player;

import android.net.Uri;

import java.util.Locale;

public final class Song {
    private static final String BASE_URL = "https://music-host.example/";

    public final String id;
    public final int track;
    public final String title;
    public final long size320;
    public final String videoFile;

    public Song(String id, int track, String title, long size320) {
        this(id, track, title, size320, "");
    }

    public Song(String id, int track, String title, long size320, String videoFile) {
        this.id = id;
        this.track = track;
        this.title = title;
        this.size320 = size320;
        // Null becomes empty and whitespace is trimmed, so a blank path counts as no video.
        this.videoFile = videoFile == null ? "" : videoFile.trim();
    }

    public String displayTitle() {
        String prefix = track + ".";
        // Track 3 with title "Intro" gives "3. Intro", while a title already starting with "3." is
        // kept as is.
        return title.startsWith(prefix) ? title : prefix + " " + title;
    }

    public String streamUrl() {
        return BASE_URL + "stream.php?id=" + Uri.encode(id) + "&br=128";
    }

    public String downloadUrl() {
        return BASE_URL + "download.php?id=" + Uri.encode(id) + "&br=320";
    }

    public String videoDownloadUrl() {
        return BASE_URL + "download_video.php?id=" + Uri.encode(id);
    }

    public boolean hasVideo() {
        return !videoFile.isEmpty();
    }

    public String videoStreamUrl() {
        if (hasVideo()) {
            return BASE_URL + videoFile;
        }
        // With no video path, the endpoint is asked with inline=1.
        return BASE_URL + "download_video.php?id=" + Uri.encode(id) + "&inline=1";
    }

    // A null or empty query matches every song.
    public boolean matches(String query) {
        if (query == null || query.isEmpty()) {
            return true;
        }
        // Locale.ROOT keeps case folding the same on every device language, and the track is
        // matched as digits, so "1" matches track 12.
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        return title.toLowerCase(Locale.ROOT).contains(lowerQuery)
            || id.toLowerCase(Locale.ROOT).contains(lowerQuery)
            || String.valueOf(track).contains(lowerQuery);
    }
}
