package app.goblin.raknet;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.synedor.goblin.GoblinHooks;

import goblin.net.GoblinClient;
import goblin.net.PeerDetails;
import goblin.net.RnetConnection;
import goblin.net.Statistics;
import goblin.net.StatisticsPayload;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Reflection;

import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

/**
 * ExoPlayer data source that plays bytes pushed by a GoblinClient peer connection. Incoming data goes
 * through a pipe that read() drains.
 */
public final class GoblinRaknetDataSource implements P2pDataSource {
    // region Configuration
    public static final AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Milliseconds a read may go without data before end of input is reported; the deadline is set
     * in open() and pushed forward on each successful read.
     */
    public static final long timeout = 10000L;
    /**
     * Pipe capacity in bytes (12 * 1024 * 1024). A write in onData blocks while the pipe is full,
     * until read() drains space.
     */
    private static final int MAX_CACHE_SIZE = 12582912;

    /**
     * Hands out one shared data source per factory: the first createDataSource() builds it and
     * every later call returns that same instance.
     */
    public static final class GoblinRaknetDataSourceFactory implements DataSource.Factory {
        public GoblinRaknetDataSource dataSource;
        public final Context context;
        public final String peerKey;
        public final String nptServerHost;
        public final int nptServerPort;

        public GoblinRaknetDataSourceFactory(Context context, String peerKey, String nptServerHost, int nptServerPort) {
            this.context = context;
            this.peerKey = peerKey;
            this.nptServerHost = nptServerHost;
            this.nptServerPort = nptServerPort;
        }

        @Override
        public DataSource createDataSource() {
            if (dataSource == null) {
                dataSource = new GoblinRaknetDataSource(context, peerKey, nptServerHost, nptServerPort);
            }
            return dataSource;
        }
    }

    public GoblinRaknetDataSource(Context context, String peerKey, String nptServerHost, int nptServerPort) {

        this.peerKey = peerKey;
        this.nptServerHost = nptServerHost;
        this.nptServerPort = nptServerPort;

        // The pipe joins the client's callback thread, which writes, to the player's thread, which
        // reads.
        this.inputStream = new PipedInputStream(MAX_CACHE_SIZE);
        try {
            this.outputStream = new PipedOutputStream(this.inputStream);
        } catch (IOException ex) {
            // PipedOutputStream's constructor declares IOException, so rethrow() lets it leave the
            // constructor without a throws clause.
            throw rethrow(ex);
        }
        this.goblinClient = new AtomicReference<>();
        this.blackPeerId = new AtomicReference<>(null);
        this.streamActive = new AtomicBoolean(false);
        this.peerDisconnected = new AtomicBoolean(false);
        // Decoder for statistics: unknown keys are ignored and unusable values fall back to
        // property defaults, so extra fields in the client's JSON do not cause a failure.
        this.json = JsonKt.Json(Json.Default, JsonLenientConfig.INSTANCE);

        Log.d("GoblinRaknetClientDS", "[@p2p] !!!! goblinClientDataSource count=" + instanceCount.incrementAndGet());
        this.eventListener = new GoblinClient.Listener() {
            @Override
            public void onEvent(GoblinHooks.GoblinEvent event, String message) {
                Log.i("GoblinRaknetClientDS", "[@p2p] event: " + event
                        + (event == GoblinHooks.GoblinEvent.EVENT_MESSAGE_ID ? " [" + message + "]" : ""));

                for (DataSourceListener listener : listeners) {
                    listener.onEvent(event, message);
                }

                // Once set, read() returns end of input as soon as the buffer is empty. Only the
                // next open() sets it back to false.
                if (event == GoblinHooks.GoblinEvent.EVENT_CONNECTION_LOST
                        || event == GoblinHooks.GoblinEvent.EVENT_PEER_HAS_DISCONNECTED) {
                    peerDisconnected.set(true);
                }
                // The message is decoded as PeerDetails to record the peer that could not be
                // reached; the flag is set whether or not the decoding succeeds.
                if (event == GoblinHooks.GoblinEvent.EVENT_TARGET_NOT_CONNECTED) {
                    try {
                        Json peerJson = JsonKt.Json(Json.Default, PeerJsonLenientConfig.INSTANCE);
                        PeerDetails peerDetails = (PeerDetails) peerJson.decodeFromString(
                                SerializersKt.serializer(peerJson.getSerializersModule(),
                                        Reflection.typeOf(PeerDetails.class)),
                                message);
                        blackPeerId.set(peerDetails.getPeerId());
                        Log.i("GoblinRaknetClientDS", "[@p2p] black peerId=" + blackPeerId.get());
                    } catch (Exception ex) {
                        // an undecodable payload leaves the black peer id unchanged
                    }
                    peerDisconnected.set(true);
                }
            }

            // Runs on the client's thread for each packet; it blocks while the pipe is full, and a
            // failed write is kept in streamError rather than thrown.
            @Override
            public void onData(byte[] data) {
                int available = 0;
                try {
                    outputStream.write(data, 0, data.length);
                    available = inputStream.available();
                    if (available > peakBufferedBytes) {
                        peakBufferedBytes = available;
                    }
                    // Yields after each write so the reading thread gets a chance to drain the
                    // pipe.
                    Thread.yield();
                } catch (Exception ex) {
                    streamError = ex;
                }
                // Logging is limited to once per second. For example, the buffer line is only
                // printed when at least 10066329.6 bytes (80% of 12582912) are waiting.
                if (GoblinHooks.clock.uptimeMillis() - lastStatsReportMillis >= 1000) {
                    lastStatsReportMillis = GoblinHooks.clock.uptimeMillis();
                    if (available >= MAX_CACHE_SIZE * 0.8) {
                        Log.i("GoblinRaknetClientDS",
                                "[@p2p] buffer available=[" + available + "], max=[" + peakBufferedBytes + "]");
                    }
                    Exception error = streamError;
                    if (error != null) {
                        Log.e("GoblinRaknetClientDS", "[@p2p] output stream error! ex=" + error);
                        // The error is cleared after it is logged, so each stored failure is
                        // reported only once.
                        streamError = null;
                    }
                }
            }
        };

        peerId = new AtomicReference<>(null);
        peerIp = new AtomicReference<>(null);
        peerPort = new AtomicReference<>(null);
        listeners = new CopyOnWriteArrayList<>();
    }
    // endregion

    // region Member Variables
    public final String peerKey;
    public final String nptServerHost;
    public final int nptServerPort;
    public PipedInputStream inputStream;
    public PipedOutputStream outputStream;
    public AtomicReference<GoblinClient> goblinClient;
    public AtomicReference<String> blackPeerId;
    public final AtomicBoolean streamActive;
    public final AtomicBoolean peerDisconnected;
    public final Json json;
    public final GoblinClient.Listener eventListener;
    /**
     * Highest pipe fill seen since the last open(), in bytes; it is only used in the buffer log
     * line.
     */
    public int peakBufferedBytes = 0;
    public long lastStatsReportMillis = 0L;
    public Exception streamError = null;
    public DataSpec dataSpec = null;
    public final AtomicReference<String> peerId;
    public final AtomicReference<String> peerIp;
    public final AtomicReference<Integer> peerPort;
    public CopyOnWriteArrayList<DataSourceListener> listeners;
    public boolean firstData = true;
    /**
     * Uptime in ms after which a read that returns no bytes gives end of input.
     */
    public long readDeadlineMillis = 0L;
    // endregion

    // region P2pDataSource
    @Override
    public Uri getUri() {
        DataSpec safeDataSpec = dataSpec;
        if (safeDataSpec != null) {
            return safeDataSpec.uri;
        } else {
            return null;
        }
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return P2pDataSource.super.getResponseHeaders();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // transfer events are not reported
    }

    @Override
    public long open(DataSpec dataSpec) {
        Log.i("GoblinRaknetClientDS", "[@p2p] open");
        // Each session gets a fresh 10 s window before its first byte must arrive.
        readDeadlineMillis = GoblinHooks.clock.uptimeMillis() + timeout;
        lastStatsReportMillis = 0;
        peakBufferedBytes = 0;
        streamError = null;
        peerDisconnected.set(false);
        // Bytes that the closed session left in the pipe are dropped, so this one reads its own stream.
        try {
            inputStream.skip(inputStream.available());
        } catch (IOException ex) {
            Log.e("GoblinRaknetClientDS", ex.toString());
        }

        this.dataSpec = dataSpec;

        // If peerKey is not an rnet URL, or it fails to parse, no connection is made; open() still
        // returns C.LENGTH_UNSET and read() only drains what the pipe holds.
        if (peerKey.startsWith("rnet://")) {
            // rnet://<host>:<port>?key=...
            RnetConnection peerInfo = parseRnetUrl(peerKey);
            if (peerInfo != null) {
                String peerUrl = "rnet://" + peerInfo.peerIp + ':' + peerInfo.peerPort + "?key=" + peerInfo.peerKey;
                Log.i("GoblinRaknetClientDS", "[@p2p] stream url: " + peerUrl);

                connectPeer(peerInfo.peerIp, peerInfo.peerPort, peerInfo.peerKey, peerInfo.peerProtocol);
            }
        }
        // The length is unknown, so the player reads until read() returns C.RESULT_END_OF_INPUT.
        return C.LENGTH_UNSET;
    }

    /**
     * Never blocks longer than one 10 ms sleep. It returns 0 to make the caller poll again, and
     * returns at most min(length, available) bytes. For example, with 500 bytes buffered and
     * length 4096, it returns 500.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (length == 0) {
            return 0;
        }

        int read = 0;
        try {
            int available = inputStream.available();
            if (available != 0) {
                read = inputStream.read(buffer, offset, available > length ? length : available);
            } else if (!streamActive.get() || peerDisconnected.get()) {
                Log.i("GoblinRaknetClientDS", "End of input buffer");
                return C.RESULT_END_OF_INPUT;
            } else {
                Thread.sleep(10);
            }
        } catch (Exception ex) {
            Log.e("GoblinRaknetClientDS", ex.toString());
        }

        if (read == 0) {
            // With open() at uptime 1000 and no data since, a call at uptime 11000 or later
            // returns end of input instead of 0.
            if (readDeadlineMillis <= GoblinHooks.clock.uptimeMillis()) {
                Log.i("GoblinRaknetClientDS", "[@p2p] read timeout!");
                return C.RESULT_END_OF_INPUT;
            }
        } else if (read > 0) {
            readDeadlineMillis = GoblinHooks.clock.uptimeMillis() + timeout;
        }

        if (read > 0 && firstData) {
            firstData = false;
            Log.i("GoblinRaknetClientDS", "[@p2p] <<<<<<<<<<<<<<<<<<<<<<< first raknet data!!!");
        }

        return read;
    }

    @Override
    public void close() {
        Log.i("GoblinRaknetClientDS", "[@p2p] close");
        // Only the peer link is dropped; the client object is kept, so the next open() reuses it.
        disconnectPeer();
    }

    @Override
    public void release() {
        Log.i("GoblinRaknetClientDS", "[@p2p] release");
        disconnectPeer();
        GoblinClient client = goblinClient.get();
        if (client != null) {
            client.destroyGoblin();
        }
        // Clearing the reference makes the next connectPeer() build a new client.
        goblinClient.set(null);
    }

    @Override
    public final void finalize() {
        Log.i("GoblinRaknetClientDS", "[@p2p] >>>>>>>>>>>>>>>>> finalize");
        release();
        Log.d("GoblinRaknetClientDS", "[@p2p] !!!! goblinClientDataSource count=" + instanceCount.decrementAndGet());
    }

    @Override
    public Statistics getStatistics() {
        // With no client, or when the client has no data, "{}" is decoded. Any decode failure ends
        // in a default Statistics, so this method never returns null.
        GoblinClient client = goblinClient.get();
        String statsJson = client != null ? client.getStatisticsData() : null;
        if (statsJson == null) {
            statsJson = "{}";
        }
        Statistics stats = null;
        try {
            StatisticsPayload statsData = (StatisticsPayload) json.decodeFromString(
                    SerializersKt.serializer(json.getSerializersModule(), Reflection.typeOf(StatisticsPayload.class)),
                    statsJson);
            stats = new Statistics(
                    statsData.getUptimeSeconds(),
                    statsData.getFromPeer(),
                    statsData.getToPeer(),
                    statsData.getCurrentFromPeerBPS(),
                    statsData.getCurrentToPeerBPS(),
                    statsData.getFromPeerSRT(),
                    statsData.getToPeerSRT());
        } catch (Exception ex) {
            // malformed statistics fall back to the defaults below
        }
        return stats != null ? stats : new Statistics();
    }

    @Override
    public void addListener(DataSourceListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(DataSourceListener listener) {
        listeners.remove(listener);
    }
    // endregion

    // region Private Functions
    public final void disconnectPeer() {
        String currentPeerId = peerId.get();
        if (currentPeerId != null) {
            peerId.set(null);
            Log.i("GoblinRaknetClientDS", "[@p2p] disconnecting to peerId=" + currentPeerId);
            GoblinClient client = goblinClient.get();
            if (client != null) {
                client.disconnectToPeer(currentPeerId);
            }
        }
        String currentPeerIp = peerIp.get();
        if (currentPeerIp != null) {
            peerIp.set(null);
            peerPort.set(null);
            Log.i("GoblinRaknetClientDS", "[@p2p] disconnecting to peer=" + currentPeerIp);
            GoblinClient client = goblinClient.get();
            if (client != null) {
                client.disconnectToPeer();
            }
        }
        streamActive.set(false);
    }

    /**
     * The protocol only affects the client when it is first created; a client that already exists
     * keeps its SRT setting.
     */
    private void connectPeer(String peerIp, int peerPort, String peerKey, String protocol) {
        this.peerIp.set(peerIp);
        this.peerPort.set(peerPort);

        if (goblinClient.get() == null) {
            GoblinClient client = new GoblinClient(0, false, nptServerHost, nptServerPort, "srt".equals(protocol));
            goblinClient.set(client);
            streamActive.set(false);
        }

        // When the stream is inactive, whether the client is new or left so by disconnectPeer(),
        // the listener is registered and init is called before connecting.
        if (!streamActive.get()) {
            GoblinClient client = goblinClient.get();
            if (client != null) {
                streamActive.set(true);
                client.addListener(eventListener);
                client.init("", "");
            }
        }

        Log.d("GoblinRaknetClientDS", "[@p2p] connecting to peer=" + peerIp + ":" + peerPort);
        GoblinClient client = goblinClient.get();
        if (client != null) {
            client.connectToPeer(peerIp, peerPort, peerKey);
        }
    }

    private static RnetConnection parseRnetUrl(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception ex) {
            GoblinHooks.logger.info("Secure5Connection", "[@p2p] invalid url: " + url);
            return null;
        }
        if (!"rnet".equals(uri.getScheme())) {
            GoblinHooks.logger.info("Secure5Connection", "[@p2p] not a rnet url: " + url);
            return null;
        }
        String host = uri.getHost();
        String peerIp = host != null && !host.trim().isEmpty() ? host : null;
        Integer port = uri.getPort() != -1 ? uri.getPort() : null;
        String query = uri.getQuery();
        Map<String, String> params;
        if (query == null) {
            params = Collections.emptyMap();
        } else {
            params = new LinkedHashMap<>();
            // The limit -1 keeps empty pieces. A pair with no "=" maps to "", and when a name
            // repeats, the later value wins.
            for (String pair : query.split("&", -1)) {
                String[] parts = pair.split("=", -1);
                params.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        String key = params.get("key");
        if (key == null) {
            key = "";
        }
        String protocol = params.get("protocol");
        if (protocol == null) {
            protocol = "";
        }
        if (peerIp != null && port != null) {
            return new RnetConnection(peerIp, port, key, protocol);
        }
        GoblinHooks.logger.info("Secure5Connection", "[@p2p] invalid rnet url: " + url);
        return null;
    }

    /**
     * The generic cast is erased, so the checked exception is thrown as is without being declared.
     * The RuntimeException return type only lets callers write "throw rethrow(ex)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    // endregion
}
