package vodka.ru.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Analytics delivery to the stub's stats server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsClientTest {
    private AnalyticsClient client;

    @Before
    public void start() {
        Host.startStub();
        client = AnalyticsClient.get(RuntimeEnvironment.getApplication());
    }

    /** The songs of the events that reached the stub, in order, among those whose id starts with the prefix. */
    private static List<String> received(String prefix) throws Exception {
        List<String> ids = new ArrayList<>();
        for (JSONObject event : StubServer.events()) {
            JSONObject song = event.optJSONObject("song");
            if (song != null && song.getString("id").startsWith(prefix)) ids.add(song.getString("id"));
        }
        return ids;
    }

    @Test
    public void anEventReachesTheServerWithInstallAndSessionIds() throws Exception {
        client.event("play_start", new Song("sent-1", 7, "Проверка", 0), 1_500, 60_000, "playing", null);
        Host.drain(client);
        JSONObject event = null;
        for (JSONObject each : StubServer.events()) if (each.has("song") && each.getJSONObject("song").getString("id").equals("sent-1")) event = each;
        assertEquals("play_start", event.getString("event"));
        assertFalse(event.getString("install_id").isEmpty());
        assertFalse(event.getString("session_id").isEmpty());
        assertEquals("7. Проверка", event.getJSONObject("song").getString("title"));
        assertEquals(1_500, event.getLong("position_ms"));
    }

    @Test
    public void failedEventsAreQueuedWithoutHeartbeatsAndGoFirstInOrder() throws Exception {
        StubServer.pause();
        try {
            client.event("play_request", new Song("queued-1", 1, "a", 0), 0, 0, "buffering", null);
            client.heartbeat(new Song("queued-beat", 2, "b", 0), 0, 0, "playing");
            client.event("play_stop", new Song("queued-2", 3, "c", 0), 0, 0, "stopped", null);
            Host.drain(client);
        } finally {
            StubServer.resume();
        }
        assertTrue(received("queued-").isEmpty());
        assertTrue(client.eventBlocking("play_start", new Song("queued-3", 4, "d", 0), "playing", null));
        assertEquals(List.of("queued-1", "queued-2", "queued-3"), received("queued-"));
    }

    @Test
    public void atMostTheNewestHundredEventsAreKept() throws Exception {
        StubServer.pause();
        try {
            for (int i = 0; i < 105; i++) assertFalse(client.eventBlocking("play_stop", new Song("cap-" + i, i, "e", 0), "stopped", null));
        } finally {
            StubServer.resume();
        }
        client.eventBlocking("play_stop", new Song("cap-last", 1, "e", 0), "stopped", null);
        List<String> ids = received("cap-");
        assertEquals(101, ids.size());
        assertEquals("cap-5", ids.get(0));
        assertEquals("cap-104", ids.get(99));
    }

    @Test
    public void firstOpenIsSentOncePerInstall() throws Exception {
        client.firstOpen();
        client.firstOpen();
        Host.drain(client);
        int firstOpens = 0;
        for (JSONObject event : StubServer.events()) if (event.getString("event").equals("first_open")) firstOpens++;
        assertEquals(1, firstOpens);
    }
}
