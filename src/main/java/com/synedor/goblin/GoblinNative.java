/*
 * Java side of a native peer-to-peer object loaded from the goblinNative library. The constructor
 * only stores settings; createGoblin makes the native object and keeps its handle in
 * nativePointer, and each wrapper method forwards to a native call with that handle or silently
 * skips when there is none. The native side reports back through onNativeEvent, onNativeData and
 * log, which fan out to the registered listeners and the GoblinHooks logger. destroyGoblin or
 * finalize releases the native object and clears the handle.
 */
package com.synedor.goblin;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import goblin.net.NativeEventHandler;
import kotlin.Unit;

public final class GoblinNative {
    /**
     * Shared by all instances; it is raised in the constructor and lowered in finalize, and is
     * only used in log messages.
     */
    public static final AtomicInteger instanceCount;
    public final boolean useSrt;
    public final boolean enableRelay;
    public final boolean isServer;
    public CopyOnWriteArrayList<NativeEventHandler> listeners;
    public final String nptServerHost;
    public final int nptServerPort;
    /**
     * Null means the native object has not been created yet or has already been deleted; every
     * wrapper checks this before calling native code.
     */
    public final AtomicReference<Long> nativePointer;
    public final int port;

    static {
        // Runs once when the class is first used, so the library is loaded before any native
        // method can be called.
        System.loadLibrary("goblinNative");
        instanceCount = new AtomicInteger(0);
    }

    public GoblinNative(boolean isServer, int port, boolean enableRelay, String nptServerHost, int nptServerPort, boolean useSrt) {
        this.isServer = isServer;
        this.port = port;
        this.enableRelay = enableRelay;
        this.nptServerHost = nptServerHost;
        this.nptServerPort = nptServerPort;
        this.useSrt = useSrt;
        this.listeners = new CopyOnWriteArrayList<>();
        this.nativePointer = new AtomicReference<>(null);
        String msg = "[@p2p] !!!! ++goblinNative count=" + instanceCount.incrementAndGet() + ", (maybe 1 for server)";
        GoblinHooks.logger.verbose("GoblinNative", msg);
    }

    // Called from native code.
    private static final void log(int priority, String msg) {
        // Only priority 1 goes to info; every other value, including 0 and negatives, is logged as
        // debug.
        if (priority == 1) {
            GoblinHooks.logger.info("Native", msg);
        } else {
            GoblinHooks.logger.debug("Native", msg);
        }
    }

    public final native void _connectToPeer(long pointer, String peerId, String key);
    public final native void _connectToPeerWithIp(long pointer, String ip, int port, String key);
    public final native long _createGoblin(boolean isServer, int port, boolean enableRelay, String nptServerHost, int nptServerPort, boolean useSrt);
    public final native void _deleteGoblin(long pointer);
    public final native void _disconnectToPeer(long pointer, String peerId);
    public final native void _disconnectToPeer0(long pointer);
    public final native String _getStatisticsData(long pointer);

    public final void addListener(NativeEventHandler listener) {
        this.listeners.add(listener);
    }

    /**
     * Creates the native object once; its events then arrive through onNativeEvent.
     */
    public final void createGoblin() {
        // Creates the native object only when no handle is held, so repeated calls reuse the
        // existing one.
        if (this.nativePointer.get() == null) {
            this.nativePointer.set(_createGoblin(isServer, port, enableRelay, nptServerHost, nptServerPort, useSrt));
        }
    }

    public final void connectToPeerById(String peerId, String peerKey) {
        // Reads the handle once into a local; with no handle the request is dropped without an
        // error.
        Long pointer = this.nativePointer.get();
        if (pointer != null) {
            _connectToPeer(pointer.longValue(), peerId, peerKey);
        }
    }

    public final void disconnectToPeer(String peerId) {
        Long pointer = this.nativePointer.get();
        if (pointer != null) {
            _disconnectToPeer(pointer.longValue(), peerId);
        }
    }

    public final void disconnectToPeer() {
        Long pointer = this.nativePointer.get();
        if (pointer != null) {
            _disconnectToPeer0(pointer.longValue());
        }
    }

    public final String getStatisticsData() {
        Long pointer = this.nativePointer.get();
        // Returns null, not an empty string, when no native object exists.
        return pointer != null ? _getStatisticsData(pointer.longValue()) : null;
    }

    public final Unit connectToPeerByIp(String peerIp, int port, String peerKey) {
        // A null handle means not created or already destroyed; the call is then skipped and null
        // is returned instead of Unit.
        Long pointer = this.nativePointer.get();
        if (pointer == null) {
            return null;
        }
        _connectToPeerWithIp(pointer.longValue(), peerIp, port, peerKey);
        return Unit.INSTANCE;
    }

    public final void destroyGoblin() {
        // getAndSet takes the handle and clears the field in one step, so only the caller that
        // sees a non-null handle deletes it, and a second call finds null and does nothing.
        Long pointer = this.nativePointer.getAndSet(null);
        if (pointer != null) {
            long ptr = pointer.longValue();
            this.nativePointer.set(null);
            _deleteGoblin(ptr);
        }
    }

    @Override
    public final void finalize() {
        // Releases the native object if it was not destroyed explicitly, then lowers the shared
        // count.
        destroyGoblin();
        String msg = "[@p2p] !!!! --goblinNative count=" + instanceCount.decrementAndGet() + ", (maybe 1 for server)";
        GoblinHooks.logger.verbose("GoblinNative", msg);
    }

    // Called from native code.
    private final void onNativeData(byte[] data) {
        // The copy-on-write list is iterated over a snapshot, so a listener added during dispatch
        // first hears the next callback; each listener gets the same array.
        for (NativeEventHandler listener : this.listeners) {
            listener.onData(data);
        }
    }

    // Called from native code.
    private final void onNativeEvent(int eventId, String msg) {
        // The int is used as an ordinal: 3 gives EVENT_CONNECTED_TO_NPTS (0 NONE, 1 CREATED, 2
        // NPTS_CONNECTION_FAILED, 3 CONNECTED_TO_NPTS); a value outside 0..20 throws
        // ArrayIndexOutOfBoundsException.
        GoblinHooks.GoblinEvent event = GoblinHooks.GoblinEvent.values()[eventId];
        for (NativeEventHandler listener : this.listeners) {
            listener.onEvent(event, msg);
        }
    }
}
