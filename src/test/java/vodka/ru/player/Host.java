package vodka.ru.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stubs.StubServer;

/** What Android and the servers would do for the app here: the stub running, the main looper driven, the service bound. */
final class Host {
    private Host() {}

    static void startStub() {
        try {
            StubServer.start();
        } catch (Exception error) {
            // A failed start fails the calling test without the caller having to declare
            // exceptions.
            throw new AssertionError(error);
        }
    }

    /** Drives the main looper in small steps, as ExoPlayer under Robolectric needs, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        // Wall-clock limit of 20 seconds, separate from the looper's simulated clock.
        long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("timed out");
            // The simulated clock and real time both advance by 10 ms, because the player also
            // works on threads of its own.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Waits until the tasks already given to the owner's background executor have run. */
    static void drain(Object owner) {
        try {
            // The owner needs a private field named "executor" of type ExecutorService. The empty
            // task ends after earlier ones only if that executor runs one task at a time.
            Field field = owner.getClass().getDeclaredField("executor");
            field.setAccessible(true);
            ((ExecutorService) field.get(owner)).submit(() -> {}).get();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /** Creates PlaybackService and answers bindService with its binder. */
    static ServiceController<PlaybackService> playbackService(Application app) {
        ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        // Every bind to PlaybackService gets this same binder, so the activity and the test drive
        // one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
                controller.get().onBind(null));
        return controller;
    }
}
