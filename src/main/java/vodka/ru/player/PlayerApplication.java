package vodka.ru.player;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * Lets WorkManager start on demand with its default configuration, so CatalogUpdateWorker.schedule
 * works without the startup provider that a manifest merger would add.
 */
public final class PlayerApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
