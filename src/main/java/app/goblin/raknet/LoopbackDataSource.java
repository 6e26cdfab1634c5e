package app.goblin.raknet;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.synedor.goblin.GoblinHooks;

import goblin.net.NativeEventHandler;
import goblin.net.Statistics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

/**
 * Serves bytes pushed in by native callbacks through one buffer kept in read mode: position is the
 * next unread byte and limit is the end of the data. onData appends under the lock and read() drains
 * under the lock.
 */
public final class LoopbackDataSource implements P2pDataSource {

    public static final class LoopbackDataSourceFactory implements DataSource.Factory {

        public final Context context;
        public LoopbackDataSource source;

        public LoopbackDataSourceFactory(final Context context) {
            this.context = context;
        }

        @Override
        public DataSource createDataSource() {
            // One instance per factory, created on the first call and returned on every later call.
            if (this.source == null) {
                this.source = new LoopbackDataSource(this.context);
            }
            return this.source;
        }
    }

    public final String logTag;
    public final NativeEventHandler eventListener;
    public final ReentrantLock lock;
    /**
     * CopyOnWriteArrayList iteration works on a snapshot, so adding or removing a listener during
     * dispatch does not change the current event's recipients.
     */
    public CopyOnWriteArrayList<DataSourceListener> listeners;
    public boolean opened;
    public ByteBuffer buffer;
    public DataSpec dataSpec;
    public boolean awaitingData;
    public boolean needsSyncReset;
    public boolean needsSyncByte;

    // Once, puts 940 bytes (five 188-byte packets starting with the 0x47 sync byte) before the data.
    public static final byte[] prependSyncBytes(LoopbackDataSource source, byte[] data) {
        // Every open re-arms needsSyncReset, but only the constructor sets needsSyncByte. So the
        // prefix is added at most once per instance; later opens only clear the reset flag.
        if (source.needsSyncReset) {
            source.needsSyncReset = false;
            if (source.needsSyncByte) {
                source.needsSyncByte = false;
                byte[] syncPackets = new byte[940];
                IntProgression progression = RangesKt.step(RangesKt.until(0, 940), 188);
                int position = progression.getFirst();
                int last = progression.getLast();
                int step = progression.getStep();
                // Walks position from first to last by step inclusive, writing 71 at each stop. It runs
                // only when the range is non-empty in the step's direction.
                if (step > 0 && position <= last || step < 0 && last <= position) {
                    while (true) {
                        int next = position + step;
                        syncPackets[position] = 71;
                        if (position == last) {
                            break;
                        }
                        position = next;
                    }
                }
                int length = data.length;
                // The result is 940 + data.length bytes, e.g. 1316 data bytes give 2256.
                byte[] result = Arrays.copyOf(syncPackets, 940 + length);
                System.arraycopy(data, 0, result, 940, length);
                data = result;
            }
        }
        return data;
    }

    public LoopbackDataSource(final Context context) {
        this.logTag = "GoblinLoopbackDS";
        this.lock = new ReentrantLock();
        this.needsSyncByte = true;
        this.awaitingData = true;
        this.needsSyncReset = true;
        this.listeners = new CopyOnWriteArrayList<>();
        this.eventListener = new NativeEventHandler() {
            @Override
            public void onEvent(final GoblinHooks.GoblinEvent eventId, final String eventArg) {
                final Iterator<DataSourceListener> iterator = LoopbackDataSource.this.listeners.iterator();
                while (iterator.hasNext()) {
                    final DataSourceListener dataSourceListener = iterator.next();
                    dataSourceListener.onEvent(eventId, eventArg);
                }
            }

            @Override
            public void onData(final byte[] data) {
                final ReentrantLock dataLock = LoopbackDataSource.this.lock;
                dataLock.lock();
                try {
                    // Append protocol: move position to limit and limit to capacity so new bytes
                    // land after the unread ones. flip then sets position back to 0, which is
                    // right only because read() keeps the unread data starting at index 0.
                    LoopbackDataSource.this.buffer.position(LoopbackDataSource.this.buffer.limit());
                    LoopbackDataSource.this.buffer.limit(LoopbackDataSource.this.buffer.capacity());
                    LoopbackDataSource.this.buffer.put(LoopbackDataSource.prependSyncBytes(LoopbackDataSource.this, data));
                    LoopbackDataSource.this.buffer.flip();
                } catch (Exception ex) {
                    Log.e(logTag, ex.toString());
                    // A chunk that does not fit is dropped; the buffer goes back to read mode over the unread bytes.
                    LoopbackDataSource.this.buffer.flip();
                } finally {
                    dataLock.unlock();
                }
            }
        };
        // Capacity is 3145728 * 4 = 12582912 bytes. Setting limit and position to 0 leaves the
        // buffer empty in read mode.
        this.buffer = ByteBuffer.allocate(3145728 * 4);
        this.buffer.limit(0);
        this.buffer.position(0);
    }


    // The unread byte count, read under the lock that onData appends under.
    private int buffered() {
        this.lock.lock();
        try {
            return this.buffer.remaining();
        } finally {
            this.lock.unlock();
        }
    }

    // Returns false when interrupted while waiting for data.
    private boolean awaitData(final byte[] buffer, final int offset, final int length) {
        // Returns true at once when length is 0 or the source is not opened. Otherwise it polls
        // every 100 ms with no timeout, until the source is closed.
        if (length > 0 && this.opened) {
            if (this.awaitingData) {
                this.awaitingData = false;
                // After an open, the first read waits for 940 bytes, the same size as the sync
                // prefix.
                while (this.buffered() < 940 && this.opened) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ex) {
                        Log.w(logTag, "Caught InterruptedException");
                        return false;
                    }
                }
            }

            // Every read then waits until a byte is buffered.
            while (this.buffered() == 0 && this.opened) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex2) {
                    Log.w(logTag, "Caught InterruptedException");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every open re-arms the sync-prefix flag. A second open while already opened only re-arms the
     * initial 940-byte wait and returns -1.
     */
    @Override
    public long open(final DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        Log.i(this.logTag, "[@p2p] open: " + dataSpec.uri);
        this.needsSyncReset = true;
        if (this.opened) {
            this.awaitingData = true;
            return -1L;
        }
        this.opened = true;
        GoblinManager.INSTANCE.getGoblinServer().addListener(this.eventListener);
        return -1L;
    }

    @Override
    public void addTransferListener(final TransferListener transferListener) {
    }

    @Override
    public void close() {
        Log.i(this.logTag, "[@p2p] close");
        if (this.opened) {
            GoblinManager.INSTANCE.getGoblinServer().listeners.remove(this.eventListener);
            this.opened = false;
        }
    }

    /**
     * Returns 0 if interrupted while waiting, and -1 only when closed with nothing buffered.
     * Otherwise it copies min(length, remaining) bytes. Example: 5000 buffered and length 4096
     * copy 4096 and leave 904.
     */
    @Override
    public int read(final byte[] buffer, final int offset, final int length) {
        if (!this.awaitData(buffer, offset, length)) {
            return 0;
        }
        if (!this.opened && this.buffer.remaining() == 0) {
            Log.i(this.logTag, "End of input buffer");
            return -1;
        }
        final ReentrantLock lock = this.lock;
        lock.lock();
        int n = 0;
        try {
            final int remaining = this.buffer.remaining();
            n = (remaining > length) ? length : remaining;
            this.buffer.get(buffer, offset, n);
            // compact moves the unread bytes to index 0, and flip restores read mode over them.
            // This keeps the start-at-0 rule that onData's flip relies on.
            this.buffer.compact();
            this.buffer.flip();
            return n;
        } catch (Exception ex) {
            Log.e(this.logTag, ex.toString());
            return n;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Null until the first open stores a data spec.
     */
    @Override
    public Uri getUri() {
        return (this.dataSpec != null) ? this.dataSpec.uri : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return P2pDataSource.super.getResponseHeaders();
    }

    /**
     * Only the four transfer figures come from the current manager state; the other arguments are
     * fixed.
     */
    @Override
    public Statistics getStatistics() {
        final GoblinManager.State value = GoblinManager.INSTANCE.getState().getValue();
        return new Statistics(value.downloaded, value.uploaded, value.downloadSpeed, value.uploadSpeed, 0.0, 0.0, 0.0);
    }

    @Override
    public void addListener(final DataSourceListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(final DataSourceListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void release() {
        GoblinManager.INSTANCE.getGoblinServer().listeners.remove(this.eventListener);
    }

}
