package vodka.ru.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Songs that ended fully cached and so play offline; the ids are kept in the app's preferences.
 */
public final class LibraryStore {
    private static final String PREFS = "ru_vodka_library";
    private static final String AUTO_CACHED = "auto_cached_songs";

    private final SharedPreferences preferences;

    public LibraryStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void rememberAutoCached(String songId) {
        Set<String> ids = autoCachedIds();
        // The stored set must not be changed in place, so a copy is written back.
        if (ids.add(songId)) preferences.edit().putStringSet(AUTO_CACHED, ids).apply();
    }

    public Set<String> autoCachedIds() {
        return new HashSet<>(preferences.getStringSet(AUTO_CACHED, new HashSet<>()));
    }
}
