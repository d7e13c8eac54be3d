/*
 * Launches MainActivity through Robolectric with PlaybackService bound and the stub serving the
 * catalog, then drives the UI as a user would: the cached list and its refresh, the pending-song
 * banner, search, row taps, the transport buttons and the settings dialog. Assertions read the
 * fields the activity exposes, such as visible, pending, search and list, and compare them with
 * the service's own state. Asynchronous work is awaited with Host.idleUntil, which steps the main
 * looper until its condition holds or twenty seconds pass.
 */
package vodka.ru.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/** The app from its start: MainActivity launched with the stub serving the catalog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private PlaybackService service;

    @Before
    public void start() {
        Host.startStub();
        app = RuntimeEnvironment.getApplication();
        // Created before any launch so that the activity's bindService is answered with this
        // instance's binder; assertions then inspect the same service the activity drives.
        service = Host.playbackService(app).get();
    }

    private static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs) ids.add(song.id);
        return ids;
    }

    /**
     * Sets the refresh flag directly in the preferences that CatalogUpdateSupport.refreshRequired
     * reads; commit writes it synchronously, before the launch.
     */
    private static void flagRefresh(Context context) {
        context.getSharedPreferences("ru_vodka_catalog_updates", Context.MODE_PRIVATE).edit().putBoolean("refresh_required", true).commit();
    }

    private MainActivity launch() {
        // setup drives the activity through create, start and resume, so it is on screen when
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given label, which is how
     * dialog controls are tapped; it returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapRow(MainActivity activity, int position) {
        // RecyclerView lays out rows only while the looper runs, so the row's holder is waited for
        // before clicking it.
        Host.idleUntil(() -> activity.list.findViewHolderForAdapterPosition(position) != null);
        activity.list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aFlaggedCacheIsRefreshedFromTheServerAndPendingSongsShow() throws Exception {
        CatalogCache cache = new CatalogCache(app);
        cache.save(List.of(new Song("old-1", 1, "Старая", 0)), "old");
        flagRefresh(app);
        // A pending song added directly; the banner shows "Новая песня: " followed by its display
        // title, "7. Свежая".
        CatalogUpdateSupport.addPendingSongs(app, new ArrayList<>(List.of(new Song("fresh-1", 7, "Свежая", 0))));
        // The ids the stub serves, in catalog order, to compare with the refreshed list.
        List<String> served = ids(CatalogCache.parseSongs(StubServer.readCatalog().getJSONArray("songs")));

        MainActivity activity = launch();
        assertEquals(View.VISIBLE, activity.pending.getVisibility());
        assertEquals("Новая песня: 7. Свежая", activity.pending.getText().toString());
        // The list first shows the cached "old-1" and is expected to switch to the served ids once
        // the refresh lands. After that the cache holds them, its version is the stub's
        // app_version and the flag is cleared.
        Host.idleUntil(() -> ids(activity.visible).equals(served));
        assertEquals(served, ids(cache.load()));
        assertEquals(StubServer.readCatalog().getString("app_version"), cache.version());
        assertFalse(CatalogUpdateSupport.refreshRequired(app));
        // Launching also schedules the periodic check, with exactly one entry under its unique
        // name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ru_vodka_catalog_check_6h").get().size());

        // Tapping the banner hides it and empties the pending list.
        activity.pending.performClick();
        assertEquals(View.GONE, activity.pending.getVisibility());
        assertTrue(CatalogUpdateSupport.pendingSongs(app).isEmpty());
    }

    @Test
    public void aFailedRefreshKeepsTheCachedList() throws Exception {
        new CatalogCache(app).save(List.of(new Song("kept-1", 1, "Первая", 0), new Song("kept-2", 2, "Вторая", 0)), "old");
        flagRefresh(app);
        byte[] catalog = Files.readAllBytes(StubServer.catalog());
        // A broken catalog makes the refresh request fail with a 500.
        Files.write(StubServer.catalog(), "{broken".getBytes(StandardCharsets.UTF_8));
        try {
            MainActivity activity = launch();
            // drain waits for the activity's executor to finish the failed fetch, and idle runs
            // whatever it posted back to the main thread. Only then is the list checked: it keeps
            // the cached songs, and the flag stays set.
            Host.drain(activity);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("kept-1", "kept-2"), ids(activity.visible));
            assertTrue(CatalogUpdateSupport.refreshRequired(app));
        } finally {
            Files.write(StubServer.catalog(), catalog);
        }
    }

    @Test
    public void searchFiltersTheListAndClearBringsAllBack() {
        MainActivity activity = launch();
        Host.idleUntil(() -> !activity.visible.isEmpty());
        int all = activity.visible.size();
        // An upper-case query still finds "pesnya-o-garmoni". The list filters on the text change
        // itself, with no looper step needed.
        activity.search.setText("ГАРМОН");
        assertEquals(List.of("pesnya-o-garmoni"), ids(activity.visible));
        activity.clearSearch.performClick();
        assertEquals(all, activity.visible.size());
    }

    @Test
    public void aTappedRowPlaysTheVisibleListWithTheSearchText() {
        MainActivity activity = launch();
        Host.idleUntil(() -> !activity.visible.isEmpty());
        activity.search.setText("ноч");
        // Repeat one keeps the one-second song playing while the test looks.
        service.cycleRepeatMode();
        service.cycleRepeatMode();
        tapRow(activity, 0);
        Host.idleUntil(() -> service.isPlaying());
        assertEquals("nochnoy-tramvay", service.getCurrentSong().id);
        // Only the filtered rows form the queue: one song, labelled "Все", carrying the search
        // text.
        assertEquals(1, service.getQueueSize());
        assertEquals("ноч", service.getQueueSearchQuery());
        assertEquals("Все", service.getQueueLabel());
        assertEquals("5. Ночной трамвай", activity.nowPlaying.getText().toString());
        assertEquals("Пауза", activity.playPause.getText().toString());
        // The row text is expected to change to the offline-marked form after playback starts, so
        // it is polled rather than read once.
        Host.idleUntil(() -> ((TextView) activity.list.findViewHolderForAdapterPosition(0).itemView).getText().toString()
                .equals("5. Ночной трамвай  · офлайн"));
    }

    @Test
    public void theControlsAndTheSettingsDialogReachTheService() {
        MainActivity activity = launch();
        // More than one row is needed so that "next" has a following song.
        Host.idleUntil(() -> activity.visible.size() > 1);
        tapRow(activity, 0);
        Host.idleUntil(() -> service.isPlaying());
        activity.playPause.performClick();
        // Pausing takes effect at once, and the button label switches to "Играть".
        assertFalse(service.isPlaying());
        assertEquals("Играть", activity.playPause.getText().toString());
        activity.playPause.performClick();
        Host.idleUntil(() -> service.isPlaying());
        // A short song may have ended meanwhile, so "next" is checked against the one playing.
        int playing = ids(activity.visible).indexOf(service.getCurrentSong().id);
        activity.next.performClick();
        assertEquals(activity.visible.get(playing + 1).id, service.getCurrentSong().id);
        activity.repeat.performClick();
        // One tap from repeat off gives REPEAT_ALL, and the button shows it.
        assertEquals(PlaybackService.REPEAT_ALL, service.getRepeatMode());
        assertEquals("Повтор: все", activity.repeat.getText().toString());

        activity.settingsButton.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Dialog controls are found by their visible labels, so these strings must match the
        // dialog's text exactly.
        find(dialog, "Эффект концертного зала").performClick();
        find(dialog, "75 мс").performClick();
        assertTrue(service.isConcertEffectEnabled());
        assertEquals(75, service.getConcertDelayMilliseconds());
        find(dialog, "Запустить").performClick();
        // More than 29 minutes are expected to remain right after starting. The label below
        // updates on the looper, so it is polled.
        assertTrue(service.getSleepTimerRemainingMillis() > 29 * 60_000L);
        Host.idleUntil(() -> activity.sleepLeft.getText().toString().startsWith("Осталось: "));
        find(dialog, "Отменить").performClick();
        // Cancelling brings the remaining time back to 0.
        assertEquals(0, service.getSleepTimerRemainingMillis());
    }
}
