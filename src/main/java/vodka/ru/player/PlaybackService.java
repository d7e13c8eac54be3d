/*
 * Plays a queue of songs through one ExoPlayer inside an Android service that can be both bound
 * and started, and moves through the queue according to a repeat mode. Clients bind through
 * LocalBinder, load songs with setQueue, then call play, pause, next and previous. Notification
 * buttons reach the same methods through onStartCommand, and media session buttons reach them
 * through the session callback. Player events, focus changes and user commands all end in
 * notifyState, which refreshes the media session, the registered Listener and the foreground
 * notification together. Audio effect settings and the sleep timer deadline are read from
 * SharedPreferences in onCreate and written back whenever they change.
 */
package vodka.ru.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public final class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Pairs a song with the URI string given to MediaItem.fromUri. A source that starts with
     * "http" is treated as streamed, and only such songs are checked for a complete cache when
     * they finish.
     */
    public static final class QueueItem {
        public final Song song;
        public final String source;
        public QueueItem(Song song, String source) { this.song=song; this.source=source; }
    }

    /**
     * cycleRepeatMode steps through these values with (mode + 1) % 4, so they must stay contiguous
     * from 0 to 3 in cycle order.
     */
    public static final int REPEAT_OFF = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;
    public static final int REPEAT_RANDOM = 3;
    private static final String APP_PREFS = "ru_vodka_app";
    private static final String PREF_CONCERT_EFFECT = "concert_effect_enabled";
    private static final String PREF_CONCERT_DELAY = "concert_delay_enabled";
    private static final String PREF_CONCERT_DELAY_MS = "concert_delay_ms";
    private static final String PREF_CONCERT_BASS_DB = "concert_bass_boost_db";
    /**
     * Holds an absolute wall-clock deadline in milliseconds, not a duration, so restoreSleepTimer
     * can still compute the time left after the service is created again.
     */
    private static final String PREF_SLEEP_TIMER_DEADLINE = "sleep_timer_deadline_ms";
    /**
     * onPlaybackChanged is called on every notifyState. onSongCached is called only when a
     * streamed song finishes and its cache entry is complete.
     */
    public interface Listener {
        void onPlaybackChanged(Song song, boolean playing, int repeatMode);
        default void onSongCached(Song song) {}
    }

    private static final String CHANNEL_ID = "ru_vodka_playback";
    private static final int NOTIFICATION_ID = 730;
    /**
     * The notification PendingIntents send these actions and onStartCommand dispatches on them.
     * ACTION_START does nothing beyond making the service foreground.
     */
    private static final String ACTION_START = "vodka.ru.player.START";
    private static final String ACTION_PLAY_PAUSE = "vodka.ru.player.PLAY_PAUSE";
    private static final String ACTION_PREVIOUS = "vodka.ru.player.PREVIOUS";
    private static final String ACTION_NEXT = "vodka.ru.player.NEXT";
    private static final String ACTION_STOP = "vodka.ru.player.STOP";

    private final IBinder binder = new LocalBinder();
    private final ArrayList<QueueItem> queue = new ArrayList<>();
    /**
     * Lists the queue indices visited in REPEAT_RANDOM mode, and randomHistoryPosition points at
     * the current entry. This lets previous and next walk back and forward through songs already
     * picked before a new random index is drawn.
     */
    private final ArrayList<Integer> randomHistory = new ArrayList<>();
    private final Random random = new Random();
    private ExoPlayer player;
    private MediaSession mediaSession;
    private Bitmap albumArt;
    private AudioManager audioManager;
    private ConcertHallAudioProcessor concertProcessor;
    private AudioFocusRequest focusRequest;
    private AnalyticsClient analytics;
    private LibraryStore library;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The check on the deadline turns a posting that outlived cancelSleepTimer into a no-op. The
     * deadline is cleared before stopPlayback so that notifyState already reports no timer.
     */
    private final Runnable sleepTimerFinished = new Runnable() {
        @Override public void run() {
            if (sleepTimerDeadlineMs <= 0) return;
            sleepTimerDeadlineMs = 0;
            getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit()
                    .remove(PREF_SLEEP_TIMER_DEADLINE).apply();
            analytics.event("sleep_timer_finished", getCurrentSong(), getPosition(), getDuration(), playbackStateName(), null);
            stopPlayback();
        }
    };
    /**
     * Reposts itself every 60 seconds from the first post in onCreate until onDestroy removes it.
     * Its state string uses the same rules as playbackStateName.
     */
    private final Runnable analyticsHeartbeat = new Runnable() {
        @Override public void run() {
            Song song = getCurrentSong();
            analytics.heartbeat(song, getPosition(), getDuration(),
                    song == null ? "idle" : (isPlaying() ? "playing" : (preparing ? "buffering" : "stopped")));
            mainHandler.postDelayed(this, 60_000L);
        }
    };

    private Listener listener;
    /**
     * True between startForeground and stopForeground. notifyState reposts the notification only
     * while this is set.
     */
    private boolean foreground;
    /**
     * Set when a play is requested and cleared by the first onIsPlayingChanged(true), so
     * play_start is logged at most once per request.
     */
    private boolean playStartPending;
    private boolean preparing;
    /**
     * Stops handleCompletedSong from running again while it is still replaying or advancing.
     */
    private boolean handlingCompletion;
    /**
     * True only during the next() call made by handleCompletedSong, so skip_next is logged only
     * for skips the user asked for.
     */
    private boolean automaticAdvance;
    /**
     * -1 means there is no current song. Every reader checks this index against the queue bounds
     * first.
     */
    private int currentIndex = -1;
    private int repeatMode = REPEAT_OFF;
    private long sleepTimerDeadlineMs;
    private String queueLabel = "Все";
    private String queueSearchQuery = "";
    /**
     * -1 only while randomHistory is empty; otherwise it is an index into randomHistory.
     */
    private int randomHistoryPosition = -1;

    /**
     * analytics and library are assigned before anything can log or record cache state.
     * concertProcessor is configured before the renderers factory receives it.
     */
    @Override public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        library = new LibraryStore(this);
        analytics = AnalyticsClient.get(this);
        albumArt = loadAlbumArt();

        // The chain is an HTTP upstream, wrapped by DefaultDataSource so local URIs also play,
        // wrapped by a cache from PlaybackCache. Streamed bytes are written to that cache and read
        // back from it. FLAG_IGNORE_CACHE_ON_ERROR sends reads to the upstream after a cache
        // error.
        DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory()
                .setUserAgent("ru.vodka Android/" + BuildConfig.VERSION_NAME)
                .setAllowCrossProtocolRedirects(true);
        DefaultDataSource.Factory source = new DefaultDataSource.Factory(this, upstream);
        CacheDataSource.Factory cache = new CacheDataSource.Factory()
                .setCache(PlaybackCache.get(this))
                .setUpstreamDataSourceFactory(source)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        concertProcessor = new ConcertHallAudioProcessor();
        SharedPreferences appPreferences = getSharedPreferences(APP_PREFS, MODE_PRIVATE);
        // For example, an install holding only concert_delay_enabled=false gets 0 ms, and one with
        // neither key gets 75 ms. Once setConcertDelayMilliseconds writes the millisecond key,
        // that key takes precedence.
        concertProcessor.setEnabled(appPreferences.getBoolean(PREF_CONCERT_EFFECT, false));
        // Older installs stored only an on/off flag for the delay
        concertProcessor.setDelayMilliseconds(appPreferences.contains(PREF_CONCERT_DELAY_MS)
                ? appPreferences.getInt(PREF_CONCERT_DELAY_MS, 75)
                : (appPreferences.getBoolean(PREF_CONCERT_DELAY, true)
                        ? 75 : 0));
        concertProcessor.setBassBoostDb(appPreferences.getInt(PREF_CONCERT_BASS_DB, 0));
        player = new ExoPlayer.Builder(this, new ConcertRenderersFactory(this, concertProcessor))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(cache)).build();
        // The false argument turns off ExoPlayer's own focus handling, because this service
        // requests focus itself and reacts in onAudioFocusChange.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
        // Keeps the CPU and Wi-Fi awake during playback so streaming continues with the screen
        // off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        restoreSleepTimer();
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // preparing tracks the buffering state exactly. STATE_ENDED goes to
                // handleCompletedSong instead, which notifies on its own.
                preparing = state == Player.STATE_BUFFERING;
                if (state == Player.STATE_ENDED) handleCompletedSong();
                else notifyState();
            }
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying && playStartPending) {
                    playStartPending = false;
                    analytics.event("play_start", getCurrentSong(), getPosition(), getDuration(), "playing", null);
                }
                notifyState();
            }
            @Override public void onPlayerError(PlaybackException error) {
                // After an error ExoPlayer goes idle, so the next play() call takes its re-prepare
                // path.
                preparing = false;
                try {
                    // JSONObject.put can throw a checked JSONException, which is why this
                    // analytics call is wrapped in try.
                    analytics.event("play_error", getCurrentSong(), getPosition(), getDuration(), "error",
                            new JSONObject().put("message", error.getMessage()));
                } catch (Exception ignored) {}
                notifyState();
            }
        });
        mainHandler.post(analyticsHeartbeat);
        createNotificationChannel();
        createMediaSession();
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as ACTION_START.
        String action = intent == null ? ACTION_START : intent.getAction();
        // Called for every command, so a service started with startForegroundService always calls
        // startForeground. It runs first, so the stop action can leave foreground afterwards.
        ensureForeground();
        if (ACTION_PLAY_PAUSE.equals(action)) {
            // A press during buffering counts as playing and pauses, so the button never starts a
            // second play while a prepare is pending.
            if (isPlaying() || isPreparing()) pause(); else play();
        } else if (ACTION_PREVIOUS.equals(action)) previous();
        else if (ACTION_NEXT.equals(action)) next();
        else if (ACTION_STOP.equals(action)) stopPlayback();
        // START_NOT_STICKY means the system does not recreate the service after killing it. A
        // persisted sleep timer is restored only when something starts or binds the service again.
        return START_NOT_STICKY;
    }

    /**
     * The callbacks are removed first so neither runnable runs against a released player. player
     * is set to null so the getters afterwards return 0 instead of touching it.
     */
    @Override public void onDestroy() {
        mainHandler.removeCallbacks(analyticsHeartbeat);
        mainHandler.removeCallbacks(sleepTimerFinished);
        if (player != null) { player.release(); player = null; }
        abandonAudioFocus();
        if (mediaSession != null) mediaSession.release();
        if (albumArt != null && !albumArt.isRecycled()) { albumArt.recycle(); albumArt = null; }
        super.onDestroy();
    }

    /**
     * Both permanent and transient loss pause playback. Ducking lowers the volume to 25% and a
     * regained focus restores it to full. Playback is never resumed automatically on gain.
     */
    @Override public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) pause();
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause();
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && player != null) player.setVolume(0.25f);
        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && player != null) player.setVolume(1f);
    }

    public static Intent startIntent(Context context) { return new Intent(context, PlaybackService.class).setAction(ACTION_START); }
    /**
     * Pushes the current state to the new listener at once, so it does not wait for the next
     * change.
     */
    public void setListener(Listener listener) { this.listener = listener; notifyState(); }

    public void setQueue(List<QueueItem> items, int index) { setQueue(items, index, true, "Все", ""); }
    public void setQueue(List<QueueItem> items, int index, boolean autoplay) { setQueue(items, index, autoplay, "Все", ""); }
    /**
     * Copies the items into the internal list and clamps the index: with 3 items, index 10 becomes
     * 2 and -4 becomes 0. An empty list clears the index and stops playback. The random history
     * restarts from the new current song.
     */
    public void setQueue(List<QueueItem> items, int index, boolean autoplay, String label, String searchQuery) {
        queue.clear();
        queue.addAll(items);
        queueLabel = label == null || label.isEmpty() ? "Все" : label;
        queueSearchQuery = searchQuery == null ? "" : searchQuery;
        if (queue.isEmpty()) { currentIndex = -1; stopPlayback(); return; }
        currentIndex = Math.max(0, Math.min(index, queue.size() - 1));
        resetRandomHistory();
        prepareCurrent(autoplay);
    }

    public Song getCurrentSong() { return currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex).song : null; }
    /**
     * Returns false when the player is null or throws IllegalStateException.
     */
    public boolean isPlaying() { try { return player != null && player.isPlaying(); } catch (IllegalStateException ignored) { return false; } }
    public boolean isPreparing() { return preparing; }
    public boolean isConcertEffectEnabled() { return concertProcessor != null && concertProcessor.isEnabled(); }
    /**
     * Returns early when the value is unchanged, so repeated calls write no preference and log no
     * event.
     */
    public void setConcertEffectEnabled(boolean enabled) {
        if (concertProcessor == null || concertProcessor.isEnabled() == enabled) return;
        concertProcessor.setEnabled(enabled);
        getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit().putBoolean(PREF_CONCERT_EFFECT, enabled).apply();
        try {
            analytics.event("concert_effect", getCurrentSong(), getPosition(), getDuration(),
                    playbackStateName(), new JSONObject().put("enabled", enabled));
        } catch (Exception ignored) {}
        notifyState();
    }
    public int getConcertDelayMilliseconds() {
        return concertProcessor == null ? 0 : concertProcessor.getDelayMilliseconds();
    }
    public void setConcertDelayMilliseconds(int delayMs) {
        // Only 25 and 75 are accepted. Any other value, such as 50, turns the delay off (0 ms).
        int target = delayMs == 25
                || delayMs == 75 ? delayMs : 0;
        if (concertProcessor == null || concertProcessor.getDelayMilliseconds() == target) return;
        concertProcessor.setDelayMilliseconds(target);
        getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit().putInt(PREF_CONCERT_DELAY_MS, target).apply();
        try {
            analytics.event("concert_delay", getCurrentSong(), getPosition(), getDuration(),
                    playbackStateName(), new JSONObject().put("delay_ms", target));
        } catch (Exception ignored) {}
        notifyState();
    }

    public int getConcertBassBoostDb() {
        return concertProcessor == null ? 0 : concertProcessor.getBassBoostDb();
    }

    public void setConcertBassBoostDb(int gainDb) {
        // Clamped to 0..12 dB: 20 becomes 12 and -3 becomes 0.
        int target = Math.max(0, Math.min(12, gainDb));
        if (concertProcessor == null || concertProcessor.getBassBoostDb() == target) return;
        concertProcessor.setBassBoostDb(target);
        getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit().putInt(PREF_CONCERT_BASS_DB, target).apply();
        try {
            analytics.event("concert_bass", getCurrentSong(), getPosition(), getDuration(),
                    playbackStateName(), new JSONObject().put("gain_db", target));
        } catch (Exception ignored) {}
        notifyState();
    }

    public long getSleepTimerRemainingMillis() {
        // Returns 0 when no timer is set. After the deadline passes but before the runnable fires,
        // it also returns 0 rather than a negative number.
        return sleepTimerDeadlineMs > 0 ? Math.max(0, sleepTimerDeadlineMs - System.currentTimeMillis()) : 0;
    }

    public void setSleepTimerMinutes(int minutes) {
        // Clamped to 1..720 minutes: 0 becomes 1 and 1000 becomes 720. The persisted deadline and
        // the handler delay both come from the same target. An earlier posting is removed so that
        // only the new timer fires.
        int target = Math.max(1, Math.min(720, minutes));
        sleepTimerDeadlineMs = System.currentTimeMillis() + target * 60_000L;
        getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit()
                .putLong(PREF_SLEEP_TIMER_DEADLINE, sleepTimerDeadlineMs).apply();
        mainHandler.removeCallbacks(sleepTimerFinished);
        mainHandler.postDelayed(sleepTimerFinished, target * 60_000L);
        try {
            analytics.event("sleep_timer_start", getCurrentSong(), getPosition(), getDuration(),
                    playbackStateName(), new JSONObject().put("minutes", target));
        } catch (Exception ignored) {}
        notifyState();
    }

    public void cancelSleepTimer() {
        // Does nothing when no timer is running, so no cancel event is logged.
        if (sleepTimerDeadlineMs <= 0) return;
        sleepTimerDeadlineMs = 0;
        mainHandler.removeCallbacks(sleepTimerFinished);
        getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit()
                .remove(PREF_SLEEP_TIMER_DEADLINE).apply();
        analytics.event("sleep_timer_cancel", getCurrentSong(), getPosition(), getDuration(),
                playbackStateName(), null);
        notifyState();
    }

    /**
     * Called once from onCreate. A deadline still in the future is posted for the remaining time.
     * A deadline that passed while the service was not running is cleared without stopping
     * anything.
     */
    private void restoreSleepTimer() {
        sleepTimerDeadlineMs = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .getLong(PREF_SLEEP_TIMER_DEADLINE, 0);
        long remaining = getSleepTimerRemainingMillis();
        if (remaining > 0) mainHandler.postDelayed(sleepTimerFinished, remaining);
        else if (sleepTimerDeadlineMs > 0) {
            sleepTimerDeadlineMs = 0;
            getSharedPreferences(APP_PREFS, MODE_PRIVATE).edit()
                    .remove(PREF_SLEEP_TIMER_DEADLINE).apply();
        }
    }

    /**
     * Caps the position at Integer.MAX_VALUE and returns 0 on any exception or when there is no
     * player.
     */
    public int getPosition() { try { return player == null ? 0 : (int) Math.min(Integer.MAX_VALUE, player.getCurrentPosition()); } catch (Exception ignored) { return 0; } }
    public int getDuration() {
        try {
            long value = player == null ? 0 : player.getDuration();
            // An unknown or non-positive duration is reported as 0, and seekTo and the media
            // session read 0 as "unknown".
            return value <= 0 || value == C.TIME_UNSET ? 0 : (int) Math.min(Integer.MAX_VALUE, value);
        } catch (Exception ignored) { return 0; }
    }
    public int getRepeatMode() { return repeatMode; }
    public int getQueueSize() { return queue.size(); }
    public String getQueueLabel() { return queueLabel; }
    public String getQueueSearchQuery() { return queueSearchQuery; }
    public void cycleRepeatMode() {
        // The order is off, all, one, random, then off again. Entering random mode starts the
        // history at the current song.
        repeatMode = (repeatMode + 1) % 4;
        if (repeatMode == REPEAT_RANDOM) resetRandomHistory();
        try {
            analytics.event("repeat_mode", getCurrentSong(), getPosition(), getDuration(),
                    playbackStateName(), new JSONObject().put("mode", repeatMode));
        } catch (Exception ignored) {}
        notifyState();
    }

    public void disableRepeat() {
        if (repeatMode == REPEAT_OFF) return;
        repeatMode = REPEAT_OFF;
        try {
            analytics.event("repeat_mode", getCurrentSong(), getPosition(), getDuration(),
                    playbackStateName(), new JSONObject().put("mode", repeatMode));
        } catch (Exception ignored) {}
        notifyState();
    }

    public void play() {
        if (currentIndex < 0 || currentIndex >= queue.size()) return;
        // An idle player, whether never prepared, stopped or after an error, is re-prepared with
        // autoplay instead of being resumed.
        if (player == null || player.getPlaybackState() == Player.STATE_IDLE) { prepareCurrent(true); return; }
        // Ignored while buffering or when focus is refused. Any exception from resuming falls back
        // to a fresh prepare.
        if (preparing || !requestAudioFocus()) return;
        try {
            playStartPending = true;
            analytics.event("play_request", getCurrentSong(), getPosition(), getDuration(), "buffering", null);
            player.play();
            ensureForeground();
            notifyState();
        } catch (Exception ignored) {
            prepareCurrent(true);
        }
    }

    public void pause() {
        // Focus is kept while paused. Only stopPlayback gives it up.
        try { if (player != null && player.getPlaybackState() != Player.STATE_IDLE) player.pause(); } catch (IllegalStateException ignored) {}
        notifyState();
    }

    public void stopPlayback() {
        // Song, position and duration are read before player.stop so the play_stop event describes
        // what was playing.
        Song song = getCurrentSong();
        int position = getPosition();
        int duration = getDuration();
        preparing = false;
        if (player != null) player.stop();
        abandonAudioFocus();
        if (song != null) analytics.event("play_stop", song, position, duration, "stopped", null);
        notifyState();
        if (foreground) {
            // false keeps the notification on screen after the service leaves foreground.
            stopForeground(false);
            foreground = false;
        }
    }

    /**
     * Random mode moves through the history. Other modes step forward, wrap to 0 only in
     * REPEAT_ALL, and otherwise stop at the end. For example, with 3 songs at index 2, REPEAT_ALL
     * goes to 0, while REPEAT_OFF or REPEAT_ONE stops.
     */
    public void next() {
        if (queue.isEmpty()) return;
        if (!automaticAdvance) analytics.event("skip_next", getCurrentSong(), getPosition(), getDuration(), playbackStateName(), null);
        if (repeatMode == REPEAT_RANDOM) {
            nextRandom();
            prepareCurrent(true);
            return;
        }
        if (currentIndex + 1 < queue.size()) currentIndex++;
        else if (repeatMode == REPEAT_ALL) currentIndex = 0;
        else { stopPlayback(); return; }
        prepareCurrent(true);
    }

    public void previous() {
        if (queue.isEmpty()) return;
        // The skip is logged before the check below, so a restart within the current song is also
        // counted as skip_previous.
        analytics.event("skip_previous", getCurrentSong(), getPosition(), getDuration(), playbackStateName(), null);
        // After more than 5 seconds of playback, previous restarts the current song instead of
        // changing song.
        if (getPosition() > 5_000) { seekTo(0); return; }
        // In random mode previous only walks back through the history. At the first entry it
        // restarts the song instead of drawing a new one.
        if (repeatMode == REPEAT_RANDOM) {
            if (randomHistoryPosition > 0) {
                randomHistoryPosition--;
                currentIndex = randomHistory.get(randomHistoryPosition);
                prepareCurrent(true);
            } else {
                seekTo(0);
            }
            return;
        }
        // Steps back, wraps to the last song only in REPEAT_ALL, and otherwise restarts the first
        // song.
        if (currentIndex > 0) currentIndex--;
        else if (repeatMode == REPEAT_ALL) currentIndex = queue.size() - 1;
        else { seekTo(0); return; }
        prepareCurrent(true);
    }

    /**
     * The history becomes [currentIndex] at position 0, or empty at position -1 when there is no
     * current song.
     */
    private void resetRandomHistory() {
        randomHistory.clear();
        if (currentIndex >= 0) {
            randomHistory.add(currentIndex);
            randomHistoryPosition = 0;
        } else {
            randomHistoryPosition = -1;
        }
    }

    /**
     * With history [4, 1, 7] and position 0 after two previous calls, next replays 1 and then 7
     * before any new random index is drawn.
     */
    private void nextRandom() {
        if (queue.size() <= 1) {
            currentIndex = 0;
            resetRandomHistory();
            return;
        }
        if (randomHistoryPosition >= 0 && randomHistoryPosition + 1 < randomHistory.size()) {
            randomHistoryPosition++;
            currentIndex = randomHistory.get(randomHistoryPosition);
            return;
        }

        int next;
        // The loop ends because the queue has at least two songs here, so some index differs from
        // currentIndex.
        do {
            next = random.nextInt(queue.size());
        } while (next == currentIndex);
        while (randomHistory.size() > randomHistoryPosition + 1) {
            randomHistory.remove(randomHistory.size() - 1);
        }
        randomHistory.add(next);
        randomHistoryPosition = randomHistory.size() - 1;
        currentIndex = next;
    }

    /**
     * The clamping in seekTo also covers a relative seek: with a 200000 ms duration, seekBy(30000)
     * at 190000 lands on 200000, and a negative result lands on 0.
     */
    public void seekBy(int deltaMs) { seekTo(getPosition() + deltaMs); }
    public void seekTo(int positionMs) {
        // Seeks are dropped while buffering and whenever there is no player.
        if (player == null || preparing) return;
        int duration = getDuration();
        // An unknown duration (0) leaves the target unclamped above, but it is still clamped at 0
        // below.
        int target = duration > 0 ? Math.min(positionMs, duration) : positionMs;
        player.seekTo(Math.max(0, target));
    }

    /**
     * preparing and playStartPending are set before setMediaItem and prepare so player callbacks
     * fired by them see the new request. If anything throws, the player is stopped and the state
     * returns to not preparing.
     */
    private void prepareCurrent(boolean autoplay) {
        if (currentIndex < 0 || currentIndex >= queue.size()) return;
        preparing = true;
        playStartPending = autoplay;
        QueueItem item = queue.get(currentIndex);
        if (autoplay) analytics.event("play_request", item.song, 0, 0, "buffering", null);
        try {
            player.setMediaItem(MediaItem.fromUri(item.source));
            player.prepare();
            // Short-circuit evaluation requests focus only when autoplay is true. Without focus
            // the item stays prepared but paused.
            player.setPlayWhenReady(autoplay && requestAudioFocus());
            if (autoplay) ensureForeground();
            notifyState();
        } catch (Exception ignored) {
            preparing = false;
            player.stop();
            notifyState();
        }
    }

    /**
     * Logs the completion and records a streamed song whose cache is complete as available
     * offline. It then replays the song in REPEAT_ONE or advances through next() as an automatic
     * move.
     */
    private void handleCompletedSong() {
        if (handlingCompletion || currentIndex < 0 || currentIndex >= queue.size()) return;
        handlingCompletion = true;
        QueueItem item = queue.get(currentIndex);
        analytics.event("play_complete", item.song, getDuration(), getDuration(), "complete", null);
        if (item.source.startsWith("http") && PlaybackCache.isComplete(this, item.source)) {
            library.rememberAutoCached(item.song.id);
            try {
                analytics.event("download_complete", item.song, getDuration(), getDuration(),
                        "offline_ready", new JSONObject().put("automatic", true)
                                .put("bitrate", 128));
            } catch (Exception ignored) {}
            if (listener != null) listener.onSongCached(item.song);
        }
        if (repeatMode == REPEAT_ONE) {
            // The same item is already loaded, so seeking to 0 and playing avoids preparing it
            // again.
            player.seekTo(0);
            player.play();
            notifyState();
        } else {
            automaticAdvance = true;
            next();
            automaticAdvance = false;
        }
        handlingCompletion = false;
    }

    /**
     * Produces the same state names as the heartbeat so analytics events agree with each other.
     */
    private String playbackStateName() {
        if (getCurrentSong() == null) return "idle";
        if (isPlaying()) return "playing";
        if (preparing) return "buffering";
        return "stopped";
    }

    /**
     * On API 26+ one AudioFocusRequest is built lazily and reused, and abandonAudioFocus releases
     * that same object. Older versions register this service directly as the listener.
     */
    private boolean requestAudioFocus() {
        boolean granted;
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        .setOnAudioFocusChangeListener(this).build();
            }
            granted = audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            granted = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        // A fresh grant brings no AUDIOFOCUS_GAIN callback, so it restores a ducked volume here.
        if (granted && player != null) player.setVolume(1f);
        return granted;
    }

    /**
     * On API 26+, if focus was never requested, this falls back to the legacy abandon call with
     * this listener.
     */
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        else audioManager.abandonAudioFocus(this);
    }

    /**
     * Decodes the bundled art once and scales it to 384x384. The decoded source is recycled only
     * when scaling produced a different bitmap.
     */
    private Bitmap loadAlbumArt() {
        Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.ru_vodka_art);
        if (source == null) return null;
        if (source.getWidth() == 384 && source.getHeight() == 384) return source;
        Bitmap scaled = Bitmap.createScaledBitmap(source, 384, 384, true);
        if (scaled != source) source.recycle();
        return scaled;
    }

    /**
     * Every session button calls the same public method the app uses. onSeekTo narrows the
     * position to int, as seekTo expects.
     */
    private void createMediaSession() {
        mediaSession = new MediaSession(this, "ru.vodka");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { PlaybackService.this.play(); }
            @Override public void onPause() { PlaybackService.this.pause(); }
            @Override public void onStop() { PlaybackService.this.stopPlayback(); }
            @Override public void onSkipToNext() { PlaybackService.this.next(); }
            @Override public void onSkipToPrevious() { PlaybackService.this.previous(); }
            @Override public void onSeekTo(long positionMs) { PlaybackService.this.seekTo((int) positionMs); }
        });
        mediaSession.setActive(true);
    }

    private void updateMediaSession() {
        Song song = getCurrentSong();
        // The speed is 1 only while playing, so controllers extrapolate the position only during
        // playback.
        PlaybackState.Builder state = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(isPlaying() ? PlaybackState.STATE_PLAYING : (preparing ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_PAUSED), getPosition(), isPlaying() ? 1f : 0f);
        mediaSession.setPlaybackState(state.build());
        // With no current song the metadata is left unchanged, so the previous song's metadata
        // stays on the session.
        if (song != null) {
            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, song.displayTitle())
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, "ru.vodka")
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "ru.vodka")
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration())
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt)
                    .putBitmap(MediaMetadata.METADATA_KEY_ART, albumArt)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, albumArt);
            mediaSession.setMetadata(metadata.build());
        }
    }

    /**
     * Every change of state is reported to the session, the listener and the notification from
     * here, so none of the three falls behind the others.
     */
    private void notifyState() {
        updateMediaSession();
        if (listener != null) listener.onPlaybackChanged(getCurrentSong(), isPlaying(), repeatMode);
        if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Called on every command and every autoplay prepare. Each call reposts the notification
     * through startForeground.
     */
    private void ensureForeground() {
        startForeground(NOTIFICATION_ID, buildNotification());
        foreground = true;
    }

    private Notification buildNotification() {
        Song song = getCurrentSong();
        String title = song == null ? "ru.vodka" : song.displayTitle();
        // "Preparing" takes precedence over "playing" and "paused" in the status text.
        String text = preparing ? "Загружаем…" : (isPlaying() ? "Сейчас играет" : "Пауза");
        // Request code 1 for the activity and codes 2 to 5 for the service actions keep each
        // PendingIntent separate. FLAG_IMMUTABLE is required on newer Android versions.
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Action previous = new Notification.Action.Builder(android.R.drawable.ic_media_previous,
                "Назад", serviceAction(ACTION_PREVIOUS, 2)).build();
        Notification.Action play = new Notification.Action.Builder(isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying() ? "Пауза" : "Играть", serviceAction(ACTION_PLAY_PAUSE, 3)).build();
        Notification.Action next = new Notification.Action.Builder(android.R.drawable.ic_media_next,
                "Дальше", serviceAction(ACTION_NEXT, 4)).build();
        Notification.Action close = new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel,
                "Стоп", serviceAction(ACTION_STOP, 5)).build();
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setColor(Color.rgb(8, 48, 60))
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setShowWhen(false);
        if (albumArt != null) builder.setLargeIcon(albumArt);
        if (Build.VERSION.SDK_INT >= 26) builder.setColorized(true);
        return builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(isPlaying())
                .addAction(previous).addAction(play).addAction(next).addAction(close)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .build();
    }

    private PendingIntent serviceAction(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, PlaybackService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The channel must exist before any notification is posted on API 26+. onCreate creates it
     * before onStartCommand can call startForeground. Low importance and a null sound keep updates
     * silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Музыкальный плеер", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Управление воспроизведением ru.vodka");
        channel.setSound(null, null);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * Hands in-process clients a direct reference to the service, so they call its public methods
     * directly.
     */
    public final class LocalBinder extends Binder {
        public PlaybackService getService() { return PlaybackService.this; }
    }
}
