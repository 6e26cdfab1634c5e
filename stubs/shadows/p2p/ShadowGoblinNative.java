/*
 * Stand-in for the native library goblinNative (GoblinNative's natives, the RakNet peer engine): a Robolectric shadow,
 * registered in robolectric.properties. There is no peer network: a created engine reports EVENT_CREATED and, as if
 * its NPT server had answered, EVENT_CONNECTED_TO_NPTS; a peer it connects to, by address or by id, sends the stream
 * read from the file or URL of the system property goblin.peer.stream, and is lost when that stream ends. Events and
 * data come from the engine's own thread, in order, by the ordinals of GoblinHooks.GoblinEvent.
 */
package p2p;

import com.synedor.goblin.GoblinHooks.GoblinEvent;
import com.synedor.goblin.GoblinNative;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoblinNative.class)
public class ShadowGoblinNative {
    static final AtomicLong lastHandle = new AtomicLong();

    @RealObject
    private GoblinNative real;
    private ExecutorService engine;
    private long createdAt;
    private volatile boolean connected;
    private final AtomicLong fromPeer = new AtomicLong();
    private long lastFromPeer;
    private long lastStatsAt;

    @Implementation
    protected long _createGoblin(boolean isServer, int port, boolean enableRelay, String nptServerHost, int nptServerPort,
                                 boolean useSrt) {
        long handle = lastHandle.incrementAndGet();
        createdAt = lastStatsAt = System.currentTimeMillis();
        engine = Executors.newSingleThreadExecutor(run -> {
            Thread thread = new Thread(run, "goblinNative-" + handle);
            thread.setDaemon(true);
            return thread;
        });
        engine.execute(() -> awaitHandle(real.nativePointer, handle));
        fire(GoblinEvent.EVENT_CREATED, "");
        fire(GoblinEvent.EVENT_CONNECTED_TO_NPTS, "");
        return handle;
    }

    @Implementation
    protected void _connectToPeerWithIp(long pointer, String ip, int port, String key) {
        connect(new JSONObject(Map.of("peerId", ip + "|" + port, "name", ip, "address", ip + "|" + port)).toString());
    }

    @Implementation
    protected void _connectToPeer(long pointer, String peerId, String key) {
        connect(new JSONObject(Map.of("peerId", peerId, "name", peerId, "address", "")).toString());
    }

    @Implementation
    protected void _disconnectToPeer(long pointer, String peerId) {
        connected = false;
    }

    @Implementation
    protected void _disconnectToPeer0(long pointer) {
        connected = false;
    }

    @Implementation
    protected void _deleteGoblin(long pointer) {
        connected = false;
        engine.shutdown();
    }

    /** Bytes from and to the peer, and their rates in bytes a second since the last call. */
    @Implementation
    protected synchronized String _getStatisticsData(long pointer) {
        long now = System.currentTimeMillis();
        long bytes = fromPeer.get();
        double rate = now > lastStatsAt ? (bytes - lastFromPeer) * 1000.0 / (now - lastStatsAt) : 0;
        lastFromPeer = bytes;
        lastStatsAt = now;
        return new JSONObject(Map.of("uptimeSeconds", (now - createdAt) / 1000, "fromPeer", bytes, "toPeer", 0,
                "currentFromPeerBPS", rate, "currentToPeerBPS", 0, "fromPeerSRT", 0, "toPeerSRT", 0)).toString();
    }

    private void connect(String peer) {
        connected = true;
        fire(GoblinEvent.EVENT_CONNECTING_TO_PEER, peer);
        engine.execute(() -> {
            String source = System.getProperty("goblin.peer.stream", "");
            try (InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source)) {
                event(GoblinEvent.EVENT_CONNECTED_TO_PEER, peer);
                byte[] chunk = new byte[7 * 188];
                int read;
                while (connected && (read = in.read(chunk)) > 0) {
                    fromPeer.addAndGet(read);
                    ReflectionHelpers.callInstanceMethod(real, "onNativeData",
                            ClassParameter.from(byte[].class, Arrays.copyOf(chunk, read)));
                }
                if (connected) event(GoblinEvent.EVENT_CONNECTION_LOST, peer);
            } catch (Exception e) {
                event(GoblinEvent.EVENT_CONNECTION_FAILED, peer);
            }
        });
    }

    private void fire(GoblinEvent event, String message) {
        engine.execute(() -> event(event, message));
    }

    private void event(GoblinEvent event, String message) {
        ReflectionHelpers.callInstanceMethod(real, "onNativeEvent",
                ClassParameter.from(int.class, event.ordinal()), ClassParameter.from(String.class, message));
    }

    /** The engine's thread starts once the Java side holds the handle, as the library's does after create returns. */
    static void awaitHandle(AtomicReference<Long> pointer, long handle) {
        for (int i = 0; i < 1000 && !Long.valueOf(handle).equals(pointer.get()); i++) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
