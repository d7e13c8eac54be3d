/*
 * Exercises CatalogCache and Song with no network: a save and load round trip with its version and
 * freshness, parsing of a hand-written cache file, track-numbered titles and search matching. Each
 * test builds its own cache over the Robolectric application's files directory.
 */
package vodka.ru.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the song list rests on: the catalog cache and the song's own text. */
@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theCacheKeepsSongsWithTheirVersionAndAMissingFileIsNotFresh() {
        CatalogCache cache = new CatalogCache(app);
        // Before any save there is no cache file, so even a 60-second window reports it stale, and
        // load yields an empty list rather than failing.
        assertFalse(cache.isFresh(60_000));
        assertTrue(cache.load().isEmpty());

        // The padded " clip.mp4 " is expected back trimmed; the four-argument Song carries no
        // video file.
        cache.save(List.of(new Song("a", 1, "Первая", 100, " clip.mp4 "), new Song("b", 2, "Вторая", 200)), "v7");
        List<Song> songs = cache.load();
        assertEquals("v7", cache.version());
        assertTrue(cache.isFresh(60_000));
        assertEquals(2, songs.size());
        assertEquals("clip.mp4", songs.get(0).videoFile);
        assertEquals(200, songs.get(1).size320);

        // A save with no version is expected to keep "v7" from the save before it.
        cache.save(List.of(new Song("c", 3, "Третья", 0)));
        assertEquals("v7", cache.version());
    }

    @Test
    public void entriesWithoutIdOrTitleAreSkipped() throws Exception {
        // Written under the file name CatalogCache reads. The first entry lacks a title and the
        // second lacks an id, so only "ok" is expected to survive.
        Files.write(new File(app.getFilesDir(), "songs-catalog.json").toPath(),
                ("{\"saved_at\":1,\"songs\":[{\"id\":\"x\",\"track\":1},{\"title\":\"Без id\"},"
                        + "{\"id\":\"ok\",\"track\":4,\"title\":\"Годная\"}]}").getBytes(StandardCharsets.UTF_8));
        List<Song> songs = new CatalogCache(app).load();
        assertEquals(1, songs.size());
        assertEquals("ok", songs.get(0).id);
    }

    @Test
    public void displayTitleAddsTheTrackNumberOnce() {
        assertEquals("3. Intro", new Song("i", 3, "Intro", 0).displayTitle());
        // A title that already starts with "3. " is not prefixed a second time.
        assertEquals("3. Intro", new Song("i", 3, "3. Intro", 0).displayTitle());
    }

    @Test
    public void matchesTitleIdOrTrackWhateverTheCase() {
        Song song = new Song("vodka-i-sneg", 12, "Водка и Снег", 0);
        assertTrue(song.matches(null));
        assertTrue(song.matches(""));
        assertTrue(song.matches("снег"));
        // "SNEG" cannot match the Cyrillic title, so it matches only through the id "vodka-i-sneg"
        // with case ignored; "12" matches the track number.
        assertTrue(song.matches("SNEG"));
        assertTrue(song.matches("12"));
        assertFalse(song.matches("дождь"));
    }
}
