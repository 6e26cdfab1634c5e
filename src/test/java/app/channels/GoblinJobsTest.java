package app.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import app.npt.Secure5Service;
import app.sbox.leanback.catchontv.BehindGate;
import app.sbox.leanback.catchontv.PlayerActivity;
import app.sbox.leanback.catchontv.R;
import app.sbox.leanback.catchontv.SboxApplication;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sbox.GoblinServer;

/**
 * Each test begins behind the gate with a fresh goblin.json. The manager is process-wide, so
 * stop() after every test puts it back to P2P off.
 */
@RunWith(RobolectricTestRunner.class)
public class GoblinJobsTest {
    /**
     * A single shared instance, so what one test sets is seen by the next unless P2pFixture.stop()
     * resets it.
     */
    private final GoblinManager manager = GoblinManager.getInstance();

    @After
    public void stop() {
        P2pFixture.stop();
    }

    /** The network comes up: ChannelMonitoringLoop runs and the re-stream service starts, joining the goblin server. */
    @Test
    public void networkCallbackStartsMonitoringAndTheReStreamServiceAfterTheDataLoad() throws Exception {
        P2pFixture.behindGate(P2pFixture.goblin());
        P2pFixture.networkUp();
        P2pFixture.runUntil(() -> !GoblinServer.boxes.isEmpty());
        assertTrue(manager.getConnected() && manager.getNetworkState().getJob().isActive() && Secure5Service.INSTANCE.getRunning().get());
    }

    @Test
    public void monitoringTakesThePeerChannelListAndIntervalsUntilKillClient() throws Exception {
        JSONObject goblin = P2pFixture.goblin();
        P2pFixture.behindGate(goblin);
        // Another box of the network serves the channel.
        String bu = manager.getBusinessUnit();
        // The hash from peerJoin is the key the channel is expected under in the channel map after
        // the next poll.
        String hash = new JSONObject(P2pFixture.call(new JSONObject().put("function", "goblin.peerJoin").put("bu", bu).put("pn", "box-2")))
                .getString("hash");
        P2pFixture.call(new JSONObject().put("function", "goblin.peerReport").put("bu", bu).put("pn", "box-2").put("pi", "peer-2")
                .put("pk", "key-2").put("scu", "https://127.0.0.1:8889/101.ts"));

        // The loop the data load started polled before P2P was on; it polls anew.
        manager.getNetworkState().getJob().cancel(null);
        manager.getNetworkState().startEventLoop();
        P2pFixture.runUntil(() -> manager.getChannelMap().has(hash));
        assertTrue(manager.getClientStatEnabled());
        assertTrue(String.valueOf(manager.getPlayLogModel().getJob()), manager.getPlayLogModel().getJob().isActive());

        // The server tells the client to stop polling: on the first poll after the network comes back.
        goblin.getJSONArray("commands").put(new JSONObject().put("to", "client").put("cmd", "kill-client"));
        // The object was written out once by behindGate. The command only reaches the server when
        // the file in the sbox.data directory is written again.
        Files.writeString(Path.of(System.getProperty("sbox.data"), "goblin.json"), goblin.toString());
        manager.getNetworkState().getJob().cancel(null);
        manager.getNetworkState().startEventLoop();
        // On kill-client the loop ends by itself. Only after that can the channel map be checked
        // for being empty.
        P2pFixture.runUntil(() -> !manager.getNetworkState().getJob().isActive());
        // The loop has stopped, and it leaves no channel behind.
        assertEquals(0, manager.getChannelMap().length());
    }

    /** A box serves the channel: the player takes it from the peer, through the NPT server, instead of the server. */
    @Test
    public void playerRequestOfAChannelThatABoxServesBecomesAPeerStream() throws Exception {
        P2pFixture.behindGate(P2pFixture.goblin());
        P2pFixture.networkUp();
        // This box re-streams the channel; once it has reported its stream, the next poll lists the channel.
        P2pFixture.runUntil(() -> GoblinServer.boxes.values().stream().anyMatch(box -> !box.streamUrl.isEmpty()));
        // The running loop polled before the stream was reported. A new loop polls again, so the
        // channel gets listed.
        manager.getNetworkState().getJob().cancel(null);
        manager.getNetworkState().startEventLoop();
        P2pFixture.runUntil(() -> manager.getChannelMap().length() > 0);

        BehindGate.mp2Decoder();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("isLive", true).putExtra("chId", "news2");
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        TextView source = player.findViewById(R.id.debug_text_view2);
        // The debug text names the peer url on its own line only once the player has picked the
        // peer source.
        P2pFixture.runUntil(() -> source.getText().toString().contains("\npeer://127.0.0.1:"));
        // Only this box has joined, so the first key is its id.
        String box = GoblinServer.boxes.keySet().iterator().next();
        assertTrue(source.getText().toString(), source.getText().toString().startsWith("(P2P) [DSN : " + box + "] : "));
        // The box's bridge carries the request to its stream server: the player decodes the box's re-stream.
        P2pFixture.runUntil(() -> player.getExoPlayer().getAudioFormat() != null);
        assertTrue(player.getExoPlayer().getCurrentMediaItem().playbackProperties.uri.toString().endsWith("/hls/1_.m3u8"));
    }

    @Test
    public void errorLogsOfPlaybackAreFlushedToTheServer() throws Exception {
        P2pFixture.behindGate(P2pFixture.goblin());
        // The log is queued before the loop restarts, so the first poll has something to flush.
        manager.getPlayLogModel().addErrorLog("news2", "box-2", 2, "peer stream failed");

        manager.getNetworkState().getJob().cancel(null);
        manager.getNetworkState().startEventLoop();
        P2pFixture.runUntil(() -> GoblinServer.errorLogs.stream().anyMatch(log -> log.optString("msg").equals("peer stream failed")));
        // A flushed log leaves the pending queue.
        assertTrue(manager.getPlayLogModel().getPendingLogs().isEmpty());
    }

    @Test
    public void terminationUnregistersTheNetworkCallbackAndSendsExit() throws Exception {
        P2pFixture.behindGate(P2pFixture.goblin());
        // The splash registers the callback ten seconds after the data load. Terminating before
        // that would leave nothing to unregister, and the null check below would prove nothing.
        P2pFixture.runUntil(() -> P2pFixture.callback() != null);

        ((SboxApplication) RuntimeEnvironment.getApplication()).onTerminate();
        // The server records exits by business unit.
        P2pFixture.runUntil(() -> GoblinServer.exits.contains(manager.getBusinessUnit()));
        assertNull(P2pFixture.callback());
    }
}
