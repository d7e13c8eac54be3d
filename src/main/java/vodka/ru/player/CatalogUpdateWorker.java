/*
 * Runs the catalog check in the background every six hours while a network is connected and
 * reports the result to analytics. schedule registers one periodic job under a fixed unique name.
 * doWork calls CatalogUpdateSupport.check, sends a background_check event with the status figures,
 * and sends a second event carrying the same data when new songs were found.
 */
package vodka.ru.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class CatalogUpdateWorker extends Worker {
    private static final String UNIQUE_WORK = "ru_vodka_catalog_check_6h";

    public CatalogUpdateWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * The unique name with the UPDATE policy keeps a single periodic job across repeated calls,
     * applying the new request to it instead of enqueueing duplicates; failed runs back off
     * exponentially, starting at 30 minutes.
     */
    public static void schedule(Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CatalogUpdateWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build();
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                UNIQUE_WORK, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            CatalogUpdateSupport.CheckResult result = CatalogUpdateSupport.check(getApplicationContext());
            JSONObject extra = new JSONObject();
            extra.put("catalog_version", result.status.version);
            extra.put("catalog_total", result.status.total);
            extra.put("max_track", result.status.maxTrack);
            extra.put("catalog_changed", result.changed);
            extra.put("new_songs", result.newSongs.size());
            AnalyticsClient analytics = AnalyticsClient.get(getApplicationContext());
            analytics.eventBlocking("background_check", null, "background", extra);
            if (!result.newSongs.isEmpty()) analytics.eventBlocking("new_songs_found", null, "background", extra);
            return Result.success();
        } catch (Exception ignored) {
            return getRunAttemptCount() < 3 ? Result.retry() : Result.failure();
        }
    }
}
