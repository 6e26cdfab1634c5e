/*
 * Tests Secure5Service against the GoblinServer run by P2pFixture. The fixture builds a
 * configuration, gets the app past the gate, brings the network up, and counts each box's joins
 * and reports. Server commands in the configuration are delivered through the report loop:
 * restart-server restarts that loop, and kill-server stops the service until it starts and joins
 * again. The tests also check that an unresolvable relay host leaves the service able to start on
 * the next network, and that a ready box's HLS playlist and segment are served on a local port.
 */
package app.npt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.channels.GoblinManager;
import app.channels.P2pFixture;

import device.DeviceInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import peer.PeerConnector;

import sbox.GoblinServer;

@RunWith(RobolectricTestRunner.class)
public class Secure5ServiceTest {
    /**
     * The fixture is stopped after every test, including a failed one, so each test starts with a
     * new server.
     */
    @After
    public void stop() {
        P2pFixture.stop();
    }

    /**
     * Returns the first box registered with the server, or null before any box has joined.
     */
    private static GoblinServer.Box box() {
        return GoblinServer.boxes.values().stream().findFirst().orElse(null);
    }

    @Test
    public void boxJoinsReportsAndObeysRestartAndKillServer() throws Exception {
        JSONObject goblin = P2pFixture.goblin();
        // Both intervals are set to 1, which shortens the join-retry and report cycles so the test
        // finishes quickly.
        goblin.getJSONObject("peer").put("tryjoin_intv", 1).put("report_intv", 1);
        goblin.put("commands", new JSONArray().put(new JSONObject().put("to", "server").put("cmd", "restart-server"))
                .put(new JSONObject().put("to", "server").put("cmd", "kill-server")));
        P2pFixture.behindGate(goblin);
        P2pFixture.networkUp();

        // restart-server restarts the report loop, whose next report gets kill-server: the service stops and, after
        // tryjoin_intv, starts and joins again.
        P2pFixture.runUntil(() -> box() != null && box().joins == 2);
        assertEquals(2, box().reports);
        assertTrue(Secure5Service.INSTANCE.getRunning().get());
    }

    /** After restart-server, the box's loop takes callers again once its stream is ready anew. */
    @Test
    public void afterRestartServerTheBoxStillTakesCallers() throws Exception {
        JSONObject goblin = P2pFixture.goblin();
        goblin.put("commands", new JSONArray().put(new JSONObject().put("to", "server").put("cmd", "restart-server")));
        P2pFixture.behindGate(goblin);
        P2pFixture.networkUp();

        // The test waits until the service is ready and the box has reported a stream URL, because
        // a connect made before then has no stream to reach.
        P2pFixture.runUntil(() -> Secure5Service.INSTANCE.getServiceState().getReady() && !box().streamUrl.isEmpty());
        assertNotNull(PeerConnector.INSTANCE.connect(box().peerId, box().peerKey));
        P2pFixture.runUntil(() -> Secure5Service.INSTANCE.getServiceState().getNumberOfConnections() == 1);
    }

    /** A relay host that does not resolve ends the run: the next network's start runs the service again. */
    @Test
    public void relayHostThatDoesNotResolveLeavesTheServiceToStartAgain() throws Exception {
        P2pFixture.behindGate(P2pFixture.goblin());
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Names under .invalid never resolve, so the run ends with the service stopped.
        settings.edit().putString("prefs_npt_host", "npt.invalid").commit();
        P2pFixture.networkUp();
        P2pFixture.runUntil(() -> box() != null && !Secure5Service.INSTANCE.getRunning().get());

        // A loopback host and a second networkUp restart the service, which joins a second time
        // and reports.
        settings.edit().putString("prefs_npt_host", "127.0.0.1").commit();
        P2pFixture.networkUp();
        P2pFixture.runUntil(() -> box().joins == 2 && box().reports > 0);
    }

    @Test
    public void givenChannelIsRestreamedAsHlsAndServedToPeers() throws Exception {
        P2pFixture.behindGate(P2pFixture.goblin());
        P2pFixture.networkUp();

        // After about ten seconds of output the box is ready: it reports its stream, and peers find it under the channel.
        File hls = new File(RuntimeEnvironment.getApplication().getFilesDir(), "securex/stream/hls");
        // Readiness and the stream URL come from the service; the playlist file on disk shows that
        // restreaming has produced output.
        P2pFixture.runUntil(() -> Secure5Service.INSTANCE.getServiceState().getReady() && !box().streamUrl.isEmpty()
                && new File(hls, "1_.m3u8").isFile());
        // The expected peer URL is built from the pair id, the box's hash and its peer id. The
        // local channels map is keyed by that hash.
        String peer = "peer://" + DeviceInfo.INSTANCE.getPairId() + "/" + box().hash + "/" + box().peerId;
        assertEquals(peer, GoblinManager.getInstance().getLocalChannels().getString(box().hash));
        String playlist = new String(read("http://127.0.0.1:50111/hls/1_.m3u8"), StandardCharsets.UTF_8);
        assertTrue(playlist, playlist.contains("\n1_0.ts\n"));
        byte[] media = Files.readAllBytes(Path.of("stubs/data/media/101.ts"));
        // Only the first media.length bytes are compared. A longer segment is truncated by copyOf;
        // a shorter one is padded with zeros and fails the compare.
        assertArrayEquals(media, Arrays.copyOf(read("http://127.0.0.1:50111/hls/1_0.ts"), media.length));
    }

    /**
     * Reads the whole response body, and try-with-resources closes the stream.
     */
    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
