package vodka.ru.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

/**
 * Streamed songs, kept in the app's cache folder. A SimpleCache locks its folder, so there is one
 * per process.
 */
public final class PlaybackCache {
    private static final long MAX_BYTES = 512L * 1024 * 1024;

    private static Cache cache;

    private PlaybackCache() {}

    public static synchronized Cache get(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "playback"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES), new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    /**
     * True only when the length of the content stored under the source's key is known and every
     * byte of it is cached.
     */
    public static boolean isComplete(Context context, String source) {
        Cache cache = get(context);
        String key = CacheKeyFactory.DEFAULT.buildCacheKey(new DataSpec(Uri.parse(source)));
        long length = ContentMetadata.getContentLength(cache.getContentMetadata(key));
        return length > 0 && cache.isCached(key, 0, length);
    }
}
