package vodka.ru.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: Robolectric launches MainActivity with the stub server running,
 * and the screen is printed. Run with `mvn test -Dtest=AppLauncher`; it is not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        Host.startStub();
        Host.playbackService(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> !activity.visible.isEmpty());
        System.out.println("== " + activity.getTitle());
        for (Song song : activity.visible) System.out.println("  " + song.displayTitle());
        System.out.println("== " + activity.nowPlaying.getText());
    }
}
