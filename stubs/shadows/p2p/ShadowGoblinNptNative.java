/*
 * Stand-in for the native library goblinNptNative (GoblinNptNative's natives, the NAT punch-through client): a
 * Robolectric shadow, registered in robolectric.properties. It plays the NPT server itself, for the engines of this
 * process: a created engine gets a peer id, a key and a local UDP port on this machine (event 1,
 * {peerId, address: "ip|port", key}), then reports the server connected (event 3); connecting to a listening engine's
 * peer id completes the punch-through on both sides (event 18, {localPeerId, localAddress, remotePeerId, remoteAddress});
 * an unknown id gives event 8 (target not connected).
 */
package p2p;

import com.synedor.goblin.GoblinHooks.GoblinEvent;
import com.synedor.goblin.GoblinNptNative;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GoblinNptNative.class)
public class ShadowGoblinNptNative {
    private static final Map<String, ShadowGoblinNptNative> listening = new ConcurrentHashMap<>();

    @RealObject
    private GoblinNptNative real;
    private ExecutorService engine;
    private DatagramSocket socket;
    private String peerId;
    private String address;

    @Implementation
    protected long _create(boolean isServer, String host, int port) throws Exception {
        long handle = ShadowGoblinNative.lastHandle.incrementAndGet();
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peerId = UUID.randomUUID().toString();
        address = "127.0.0.1|" + socket.getLocalPort();
        engine = Executors.newSingleThreadExecutor(run -> {
            Thread thread = new Thread(run, "goblinNptNative-" + handle);
            thread.setDaemon(true);
            return thread;
        });
        engine.execute(() -> ShadowGoblinNative.awaitHandle(real.nativePointer, handle));
        fire(GoblinEvent.EVENT_CREATED.ordinal(), new JSONObject(Map.of("peerId", peerId, "address", address, "key", UUID.randomUUID().toString())));
        fire(GoblinEvent.EVENT_CONNECTED_TO_NPTS.ordinal(), "");
        return handle;
    }

    @Implementation
    protected void _listen(long pointer, int port) {
        listening.put(peerId, this);
    }

    @Implementation
    protected void _connect(long pointer, String id, String key) {
        ShadowGoblinNptNative target = listening.get(id);
        if (target == null) {
            fire(GoblinEvent.EVENT_TARGET_NOT_CONNECTED.ordinal(), "");
            return;
        }
        target.fire(GoblinEvent.EVENT_NPT_COMPLETED.ordinal(), new JSONObject(Map.of("localPeerId", target.peerId, "localAddress", target.address,
                "remotePeerId", peerId, "remoteAddress", address)));
        fire(GoblinEvent.EVENT_NPT_COMPLETED.ordinal(), new JSONObject(Map.of("localPeerId", peerId, "localAddress", address,
                "remotePeerId", target.peerId, "remoteAddress", target.address)));
    }

    @Implementation
    protected void _delete(long pointer) {
        listening.remove(peerId, this);
        socket.close();
        engine.shutdown();
    }

    private void fire(int event, Object message) {
        engine.execute(() -> ReflectionHelpers.callInstanceMethod(real, "onNativeEvent",
                ClassParameter.from(int.class, event), ClassParameter.from(String.class, message.toString())));
    }
}
