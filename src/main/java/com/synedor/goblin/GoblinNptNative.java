/*
 * Java side of a native object loaded from the goblinNptNative library, taking a server flag, host
 * and port. start creates the native object and stores its handle; listen and connectToPeerById
 * forward to native calls only while a handle exists. Native events come back through
 * onNativeEvent to the listeners, and destroy or finalize deletes the object.
 */
package com.synedor.goblin;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import goblin.net.NativeEventHandler;

public final class GoblinNptNative {
    /**
     * Raised in the constructor and lowered in finalize; this class does not otherwise read it.
     */
    public static final AtomicInteger instanceCount = new AtomicInteger(0);
    public final boolean isServer;
    public CopyOnWriteArrayList<NativeEventHandler> listeners;
    public final AtomicReference<Long> nativePointer;
    public final String nptServerHost;
    public final int port;

    static {
        // Loaded once on first use of the class, before any native method here can run.
        System.loadLibrary("goblinNptNative");
    }

    public GoblinNptNative(boolean isServer, String nptServerHost, int port) {
        this.isServer = isServer;
        this.nptServerHost = nptServerHost;
        this.port = port;
        this.listeners = new CopyOnWriteArrayList<>();
        this.nativePointer = new AtomicReference<>(null);
        instanceCount.incrementAndGet();
    }

    // Called from native code.
    private static final void log(int priority, String msg) {
    }

    public final native void _connect(long pointer, String id, String key);
    public final native long _create(boolean isServer, String host, int port);
    public final native void _delete(long pointer);
    public final native void _listen(long pointer, int port);

    public final void addListener(NativeEventHandler listener) {
        this.listeners.add(listener);
    }

    /**
     * Creates the native object once; it then reports through onNativeEvent.
     */
    public final void start() {
        // Creates the native object only if no handle is held, so calling start again does
        // nothing.
        if (this.nativePointer.get() == null) {
            this.nativePointer.set(_create(isServer, nptServerHost, port));
        }
    }

    /**
     * Ignored until start has produced a handle, and again after destroy.
     */
    public final void listen(int port) {
        Long pointer = this.nativePointer.get();
        if (pointer != null) {
            _listen(pointer.longValue(), port);
        }
    }

    public final void connectToPeerById(String id, String key) {
        Long pointer = this.nativePointer.get();
        if (pointer != null) {
            _connect(pointer.longValue(), id, key);
        }
    }

    public final void destroy() {
        // Clears the handle before deleting the native object, so later wrapper calls see null and
        // skip native code.
        Long pointer = this.nativePointer.get();
        if (pointer != null) {
            long ptr = pointer.longValue();
            this.nativePointer.set(null);
            _delete(ptr);
        }
    }

    @Override
    public final void finalize() {
        // Deletes the native object if still present, then lowers the count.
        destroy();
        instanceCount.decrementAndGet();
    }

    // Called from native code.
    private final void onNativeEvent(int eventId, String msg) {
        // Maps the int by ordinal exactly as GoblinNative does; an out-of-range id throws
        // ArrayIndexOutOfBoundsException before any listener runs.
        GoblinHooks.GoblinEvent event = GoblinHooks.GoblinEvent.values()[eventId];
        for (NativeEventHandler listener : this.listeners) {
            listener.onEvent(event, msg);
        }
    }
}
