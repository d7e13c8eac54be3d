/*
 * Drives a bound PlaybackService directly through its public methods and listener, using queues of
 * songs added to the stub's catalog under fresh ids. It checks play order through a queue, repeat
 * and random modes, notification actions, volume after audio focus changes, caching of fully
 * played songs, persisted effect settings and the sleep timer. The listener records songs as they
 * start playing and as they are reported cached, and tests wait on those lists with
 * Host.idleUntil. A test that builds a second service assigns it to controller first, so @After
 * destroys the newest one.
 */
package vodka.ru.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/** The service as MainActivity binds it, playing songs that the stub streams. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    private Application app;
    private ServiceController<PlaybackService> controller;
    private PlaybackService service;
    /**
     * Song ids in the order playback began, with back-to-back reports of the same song collapsed
     * into one.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Every onSongCached report in arrival order, repeats included.
     */
    private final List<String> cached = new ArrayList<>();

    @Before
    public void bind() {
        Host.startStub();
        app = RuntimeEnvironment.getApplication();
        controller = Host.playbackService(app);
        service = controller.get();
        service.setListener(new PlaybackService.Listener() {
            @Override public void onPlaybackChanged(Song song, boolean playing, int repeatMode) {
                // A playing report for the song already last in the list is ignored, so its
                // repeated state changes add it once; a later replay after another song adds it
                // again.
                if (playing && (started.isEmpty() || !started.get(started.size() - 1).equals(song.id))) started.add(song.id);
            }
            @Override public void onSongCached(Song song) { cached.add(song.id); }
        });
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /** Songs the stub knows, under ids that no other test plays, so the shared cache starts empty for them. */
    private List<PlaybackService.QueueItem> queue(String prefix, int count) throws Exception {
        JSONObject catalog = StubServer.readCatalog();
        List<PlaybackService.QueueItem> items = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            // Track 100 + i, for example 101 for the first song. The stub's tone pitch is 220 + 20
            // × track Hz, and /stream.php answers 404 for ids missing from its catalog.
            Song song = new Song(prefix + i, 100 + i, "Песня " + prefix + i, 0);
            catalog.getJSONArray("songs").put(new JSONObject().put("id", song.id).put("track", song.track).put("title", song.title));
            items.add(new PlaybackService.QueueItem(song, song.streamUrl()));
        }
        // Rewritten before any stream request, so the stub finds the new ids when playback asks
        // for them.
        Files.write(StubServer.catalog(), catalog.toString().getBytes(StandardCharsets.UTF_8));
        return items;
    }

    /**
     * Neither playing nor preparing, so a song still buffering is not taken as stopped.
     */
    private boolean stopped() {
        return !service.isPlaying() && !service.isPreparing();
    }

    @Test
    public void queuePlaysToItsEndAndStopsWithRepeatOff() throws Exception {
        service.setQueue(queue("end-", 2), 0, true, "Все", "пес");
        assertEquals("пес", service.getQueueSearchQuery());
        // Waits for both songs to start, for playback to stop after the last one because repeat is
        // off, and for both to be reported cached.
        Host.idleUntil(() -> started.size() == 2 && stopped() && cached.size() == 2);
        assertEquals(List.of("end-1", "end-2"), started);
        assertEquals("end-2", service.getCurrentSong().id);
        // Events are sent on the analytics client's executor. Draining it ensures all of them
        // reached the stub before the log is read.
        Host.drain(AnalyticsClient.get(app));
        List<String> events = new ArrayList<>();
        for (JSONObject event : StubServer.events()) {
            if (event.has("song") && event.getJSONObject("song").getString("id").equals("end-2")) events.add(event.getString("event"));
        }
        // The expected sequence for the last song: play_complete comes before download_complete,
        // and play_stop comes last.
        assertEquals(List.of("play_request", "play_start", "play_complete", "download_complete", "play_stop"), events);
    }

    @Test
    public void theNotificationActionsControlPlayback() throws Exception {
        service.setQueue(queue("remote-", 2), 0, true, "Все", "");
        Host.idleUntil(() -> service.isPlaying());
        // Action 2 is expected to be "next" and action 3 to stop playback.
        Notification notification = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(730);
        assertEquals("Дальше", notification.actions[2].title);
        // Replays the PendingIntent's saved intent through onStartCommand as a tap would; each
        // command gets its own start id.
        controller.withIntent(Shadows.shadowOf(notification.actions[2].actionIntent).getSavedIntent()).startCommand(0, 1);
        assertEquals("remote-2", service.getCurrentSong().id);
        controller.withIntent(Shadows.shadowOf(notification.actions[3].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(stopped());
        // The stop action is also expected to take the service out of the foreground.
        assertTrue(Shadows.shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playingAgainAfterADuckAndALossRestoresTheVolume() throws Exception {
        service.setQueue(queue("duck-", 1), 0, true, "Все", "");
        // Waits until preparation ends so that the focus changes act on a ready player.
        Host.idleUntil(() -> !service.isPreparing());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duck followed by a full loss; play afterwards is expected to restore volume 1 rather
        // than keep the ducked level. The player field is read by reflection.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.play();
        Field player = PlaybackService.class.getDeclaredField("player");
        player.setAccessible(true);
        assertEquals(1f, ((ExoPlayer) player.get(service)).getVolume(), 0f);
    }

    @Test
    public void repeatAllWrapsAndRepeatOneRestartsTheSong() throws Exception {
        // Starting at index 1 with repeat all, playback runs all-2 and then wraps to all-1.
        service.setQueue(queue("all-", 2), 1, true, "Все", "");
        service.cycleRepeatMode();
        assertEquals(PlaybackService.REPEAT_ALL, service.getRepeatMode());
        Host.idleUntil(() -> started.size() == 2);
        assertEquals(List.of("all-2", "all-1"), started);

        service.cycleRepeatMode();
        assertEquals(PlaybackService.REPEAT_ONE, service.getRepeatMode());
        // Cached reports serve here as song endings: under repeat one, the next two both name
        // all-1.
        int endedBefore = cached.size();
        Host.idleUntil(() -> cached.size() >= endedBefore + 2);
        assertEquals("all-1", cached.get(cached.size() - 1));
        assertEquals("all-1", cached.get(cached.size() - 2));
        assertEquals("all-1", service.getCurrentSong().id);
    }

    @Test
    public void randomNeverRepeatsTheCurrentSongAndPreviousWalksBack() throws Exception {
        service.setQueue(queue("rnd-", 4), 0, false, "Все", "");
        // Three cycles from off go through all and one to random.
        for (int i = 0; i < 3; i++) service.cycleRepeatMode();
        assertEquals(PlaybackService.REPEAT_RANDOM, service.getRepeatMode());
        List<String> picked = new ArrayList<>(List.of(service.getCurrentSong().id));
        for (int i = 0; i < 20; i++) {
            // Twenty picks from four songs, each expected to differ from the one just before.
            service.next();
            String current = service.getCurrentSong().id;
            assertNotEquals(picked.get(picked.size() - 1), current);
            picked.add(current);
        }
        // previous walks the history back in reverse. The next call afterwards returns
        // picked.get(1), so the history is replayed rather than a new random pick being made.
        for (int i = picked.size() - 2; i >= 0; i--) {
            service.previous();
            assertEquals(picked.get(i), service.getCurrentSong().id);
        }
        service.next();
        assertEquals(picked.get(1), service.getCurrentSong().id);
    }

    @Test
    public void aRemoteSongThatEndedFullyCachedIsRemembered() throws Exception {
        service.setQueue(queue("cache-", 1), 0, true, "Все", "");
        Host.idleUntil(() -> cached.contains("cache-1"));
        // The fully played song is expected in LibraryStore's auto-cached ids, and its stream URL
        // complete in PlaybackCache; a never-played id is not.
        assertTrue(new LibraryStore(app).autoCachedIds().contains("cache-1"));
        assertTrue(PlaybackCache.isComplete(app, new Song("cache-1", 101, "x", 0).streamUrl()));
        assertFalse(PlaybackCache.isComplete(app, new Song("never-played", 1, "x", 0).streamUrl()));
    }

    @Test
    public void concertSettingsPersistIntoANewService() {
        service.setConcertEffectEnabled(true);
        service.setConcertDelayMilliseconds(25);
        // A request of 20 dB reads back as 12 in the next service, so the stored boost tops out at
        // 12.
        service.setConcertBassBoostDb(20);
        controller.destroy();
        controller = Host.playbackService(app);
        PlaybackService next = controller.get();
        assertTrue(next.isConcertEffectEnabled());
        assertEquals(25, next.getConcertDelayMilliseconds());
        assertEquals(12, next.getConcertBassBoostDb());
        // Setting 30 reads back as 0, and a further new service also reads 0.
        next.setConcertDelayMilliseconds(30);
        assertEquals(0, next.getConcertDelayMilliseconds());
        controller.destroy();
        controller = Host.playbackService(app);
        assertEquals(0, controller.get().getConcertDelayMilliseconds());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenDueAndCancelPreventsIt() throws Exception {
        service.setQueue(queue("sleep-", 2), 0, true, "Все", "");
        // One cycle gives repeat all, so playback keeps going for the timer's full minute.
        service.cycleRepeatMode();
        Host.idleUntil(() -> service.isPlaying());
        service.setSleepTimerMinutes(1);
        // Cancelled straight away: 61 seconds of looper time then stop nothing, and playback
        // continues.
        service.cancelSleepTimer();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Host.idleUntil(() -> service.isPlaying());

        // A zero-minute request still leaves more than 59 seconds, and 61 seconds of looper time
        // are enough to stop playback.
        service.setSleepTimerMinutes(0);
        assertTrue(service.getSleepTimerRemainingMillis() > 59_000);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(stopped());
        assertEquals(0, service.getSleepTimerRemainingMillis());
    }

    @Test
    public void aFutureDeadlineIsKeptByTheNextServiceAndAPastOneDropped() {
        service.setSleepTimerMinutes(30);
        controller.destroy();
        controller = Host.playbackService(app);
        long remaining = controller.get().getSleepTimerRemainingMillis();
        // The deadline outlives the service: the next one reads between 29 and 30 minutes left.
        assertTrue(remaining > 29 * 60_000L && remaining <= 30 * 60_000L);
        controller.destroy();

        // Writes a deadline one second in the past straight into the preferences; the next service
        // is expected to report 0 and remove the key.
        app.getSharedPreferences("ru_vodka_app", Context.MODE_PRIVATE).edit()
                .putLong("sleep_timer_deadline_ms", System.currentTimeMillis() - 1_000).commit();
        controller = Host.playbackService(app);
        assertEquals(0, controller.get().getSleepTimerRemainingMillis());
        assertFalse(app.getSharedPreferences("ru_vodka_app", Context.MODE_PRIVATE).contains("sleep_timer_deadline_ms"));
    }
}
