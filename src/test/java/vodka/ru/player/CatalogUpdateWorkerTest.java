/*
 * Runs CatalogUpdateWorker synchronously through TestWorkerBuilder against the stub's status
 * endpoint and checks three outcomes: new songs recorded and notified, retries on a broken
 * catalog, and a single scheduled periodic job. Analytics are counted from StubServer.events()
 * before and after a run, so events that earlier tests left in the shared log don't disturb the
 * counts. A test that breaks the catalog file restores it in finally, because every later test
 * reads the same stub copy.
 */
package vodka.ru.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** The background check against the stub's catalog status, run as WorkManager runs it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogUpdateWorkerTest {
    private Application app;

    @Before
    public void start() {
        Host.startStub();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The attempt number becomes the worker's run attempt count, so the retry limit can be reached
     * without real backoff; doWork is called directly and its result returns at once.
     */
    private ListenableWorker.Result runCheck(int attempt) {
        return TestWorkerBuilder.from(app, CatalogUpdateWorker.class, Executors.newSingleThreadExecutor())
                .setRunAttemptCount(attempt).build().doWork();
    }

    /**
     * Counts logged events of one type. The log lives for the whole run, so callers compare counts
     * before and after rather than absolute values.
     */
    private static int received(String type) throws Exception {
        int count = 0;
        for (JSONObject event : StubServer.events()) if (event.getString("event").equals(type)) count++;
        return count;
    }

    @Test
    public void aNewSongIsKeptPendingAndNotifiedOncePerVersion() throws Exception {
        // Granted so that the posted notification can be counted below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject catalog = StubServer.readCatalog();
        JSONArray songs = catalog.getJSONArray("songs");
        // Caches every song the stub serves right now, so the only song the worker can find
        // missing is the one added below.
        new CatalogCache(app).save(CatalogCache.parseSongs(songs), "cached-version");
        // nanoTime keeps the id unique among tests sharing the stub catalog. The stub's latest
        // list is sorted by track descending, so track 900 puts the new song near its head.
        String id = "new-" + System.nanoTime();
        songs.put(new JSONObject().put("id", id).put("track", 900).put("title", "Новая песня"));
        Files.write(StubServer.catalog(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        int checks = received("background_check");
        int found = received("new_songs_found");

        assertEquals(ListenableWorker.Result.success(), runCheck(0));
        // The new song is expected to be pending, as the first entry, and to set the refresh flag.
        assertEquals(id, CatalogUpdateSupport.pendingSongs(app).get(0).id);
        assertTrue(CatalogUpdateSupport.refreshRequired(app));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(checks + 1, received("background_check"));
        assertEquals(found + 1, received("new_songs_found"));

        // After the shade is cleared, a second run over the same catalog posts no new
        // notification, and the pending list stays at one entry instead of gaining a duplicate.
        notifications.cancelAll();
        assertEquals(ListenableWorker.Result.success(), runCheck(0));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(1, CatalogUpdateSupport.pendingSongs(app).size());
    }

    @Test
    public void aFailingStatusIsRetriedThreeTimesThenFails() throws Exception {
        byte[] catalog = Files.readAllBytes(StubServer.catalog());
        // "{broken" makes the stub's readCatalog throw, so the status request is answered with
        // 500.
        Files.write(StubServer.catalog(), "{broken".getBytes(StandardCharsets.UTF_8));
        try {
            // Attempts 0, 1 and 2 are expected to ask for a retry, and attempt 3 to give up with
            // failure.
            for (int attempt = 0; attempt < 3; attempt++) assertEquals(ListenableWorker.Result.retry(), runCheck(attempt));
            assertEquals(ListenableWorker.Result.failure(), runCheck(3));
        } finally {
            Files.write(StubServer.catalog(), catalog);
        }
    }

    @Test
    public void scheduleLeavesOneSixHourPeriodicWorkThatNeedsANetwork() throws Exception {
        // Scheduling twice must still leave one entry, and the name queried must match the
        // worker's unique work name.
        CatalogUpdateWorker.schedule(app);
        CatalogUpdateWorker.schedule(app);
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ru_vodka_catalog_check_6h").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals(TimeUnit.HOURS.toMillis(6), work.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.CONNECTED, work.get(0).getConstraints().getRequiredNetworkType());
    }
}
