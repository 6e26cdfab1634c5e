/*
 * These tests read an rnet URL through GoblinRaknetDataSource while the goblin.peer.stream system
 * property names a temp file of random bytes. They check that every byte arrives in order. One
 * test reads the whole stream. The other reads a little, closes the source, then opens a new
 * source from the same factory and expects the full stream again from its start.
 */
package app.goblin.raknet;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.net.Uri;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.synedor.goblin.GoblinHooks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Application replaces the app's own, so the app's start-up code does not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoblinRaknetDataSourceTest {
    @Test
    public void rnetUrlPlaysThePeersStreamToItsEnd() throws Exception {
        byte[] stream = peerStream();
        // protocol=srt is passed in the query; the second test leaves it out and keeps a trailing
        // &.
        String url = "rnet://127.0.0.1:5000?key=k1&protocol=srt";
        DataSource source = new GoblinRaknetDataSource.GoblinRaknetDataSourceFactory(null, url, "127.0.0.1", 61113).createDataSource();
        // Integer.MAX_VALUE means read until end of input.
        assertArrayEquals(stream, play(source, url, Integer.MAX_VALUE));
    }

    /** A query with a trailing separator plays too; the factory's one source, reopened after a part was played and the peer lost, plays the stream anew. */
    @Test
    public void theSourceReopenedAfterThePeerIsLostPlaysTheStreamAnew() throws Exception {
        byte[] stream = peerStream();
        String url = "rnet://127.0.0.1:5000?key=k1&";
        GoblinRaknetDataSource.GoblinRaknetDataSourceFactory factory = new GoblinRaknetDataSource.GoblinRaknetDataSourceFactory(null, url, "127.0.0.1", 61113);
        // A limit of 1 stops after the first chunk, of up to 4096 bytes, then closes the source.
        play(factory.createDataSource(), url, 1);
        assertArrayEquals(stream, play(factory.createDataSource(), url, Integer.MAX_VALUE));
    }

    private static byte[] peerStream() throws Exception {
        // GoblinHooks gets the uptime clock and a logger that drops every message before any
        // source is opened.
        GoblinHooks.setClock(SystemClock::uptimeMillis);
        GoblinHooks.setLogger(new GoblinHooks.Logger() {
            public int debug(String tag, String msg) { return 0; }
            public int info(String tag, String msg) { return 0; }
            public int verbose(String tag, String msg) { return 0; }
        });
        // 200,000 random bytes from seed 7, the same on each run, so a lost or reordered chunk
        // fails the array comparison.
        byte[] stream = new byte[200_000];
        new Random(7).nextBytes(stream);
        File file = File.createTempFile("peer", ".ts");
        Files.write(file.toPath(), stream);
        // Each test sets the property anew to its own temp file.
        System.setProperty("goblin.peer.stream", file.getPath());
        return stream;
    }

    /** Opens the source and reads it to its end, or until reads bytes came and the peer's stream has all been sent; closes it. */
    private static byte[] play(DataSource source, String url, int reads) throws Exception {
        source.open(new DataSpec(Uri.parse(url)));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Stops at end of input or once at least reads bytes have come; each read appends only the
        // count it returned.
        for (int read; played.size() < reads && (read = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) played.write(buffer, 0, read);
        // Only a partial read pauses before closing; a full read closes as soon as input ends.
        if (reads < Integer.MAX_VALUE) Thread.sleep(500);
        source.close();
        return played.toByteArray();
    }
}
