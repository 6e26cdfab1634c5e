/*
 * Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit is not served), for the one command Secure5Service runs:
 * "-i <url> ... -f hls -hls_time T -hls_list_size N -hls_flags delete_segments -hls_segment_filename <pattern> <playlist>".
 * It copies the input stream unchanged into the segments and the playlist the command names, without decoding it: a
 * segment ends after T seconds of reading (-re reads a stream at its own pace) or with the input, and is listed as lasting
 * T seconds. Like ffmpeg, which checks no certificate unless told to (tls_verify), it takes any https server's.
 */
package com.arthenica.ffmpegkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class FFmpegKit {
    public interface Callback<T> {
        void apply(T value);
    }

    public static final class Session {
        private final long sessionId;
        volatile boolean cancelled;

        Session(long sessionId) {
            this.sessionId = sessionId;
        }

        public long getSessionId() {
            return sessionId;
        }
    }

    private static final AtomicLong lastId = new AtomicLong();
    private static final Map<Long, Session> running = new ConcurrentHashMap<>();

    /** Runs the command on its own thread; complete is called when the input ends, fails or is cancelled. */
    public static Session executeWithArgumentsAsync(String[] arguments, Callback<Session> complete, Callback<String> log,
                                                    Callback<Session> statistics) {
        Session session = new Session(lastId.incrementAndGet());
        running.put(session.sessionId, session);
        Thread thread = new Thread(() -> {
            try {
                copy(arguments, session, statistics);
            } catch (Exception e) {
                // Only an exception's text reaches the log callback here, whereas FFmpegKit passes
                // each line ffmpeg logs as a Log object.
                if (FFmpegKitConfig.logLevel != Level.AV_LOG_QUIET) log.apply(e.toString());
            } finally {
                running.remove(session.sessionId);
                complete.apply(session);
            }
        }, "ffmpeg-" + session.sessionId);
        thread.setDaemon(true);
        thread.start();
        return session;
    }

    public static void cancel() {
        for (Session session : running.values()) session.cancelled = true;
    }

    public static void cancel(long sessionId) {
        Session session = running.get(sessionId);
        if (session != null) session.cancelled = true;
    }

    private static void copy(String[] arguments, Session session, Callback<Session> statistics) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < arguments.length - 1; i++) {
            // -re takes no value and is dropped, so reading is not throttled the way ffmpeg's -re
            // holds it to the input's native rate. Every other argument is taken together with the
            // one after it as its value.
            if (!arguments[i].equals("-re")) options.put(arguments[i], arguments[++i]);
        }
        File playlist = new File(arguments[arguments.length - 1]);
        // Without -hls_segment_filename the segments are named 0.ts, 1.ts and so on beside the
        // playlist, whereas ffmpeg names them after the playlist's base name.
        String pattern = options.getOrDefault("-hls_segment_filename", new File(playlist.getParentFile(), "%d.ts").getPath());
        int duration = Integer.parseInt(options.getOrDefault("-hls_time", "2"));
        int listSize = Integer.parseInt(options.getOrDefault("-hls_list_size", "5"));
        boolean deleteSegments = options.getOrDefault("-hls_flags", "").contains("delete_segments");

        URLConnection connection = new URL(options.get("-i")).openConnection();
        for (String header : options.getOrDefault("-headers", "").split("\r\n")) {
            int colon = header.indexOf(':');
            if (colon > 0) connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
        }
        if (options.containsKey("-rw_timeout")) connection.setReadTimeout((int) (Long.parseLong(options.get("-rw_timeout")) / 1000));
        if (connection instanceof HttpsURLConnection https) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            https.setSSLSocketFactory(context.getSocketFactory());
            https.setHostnameVerifier((host, tls) -> true);
        }
        Deque<Integer> window = new ArrayDeque<>();
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = connection.getInputStream()) {
            int index = 0;
            boolean ended = false;
            while (!ended && !session.cancelled) {
                int size = 0;
                long end = System.currentTimeMillis() + duration * 1000L;
                try (OutputStream segment = new FileOutputStream(String.format(pattern, index))) {
                    while (System.currentTimeMillis() < end && !session.cancelled) {
                        int read = input.read(buffer);
                        if (read < 0) {
                            ended = true;
                            break;
                        }
                        segment.write(buffer, 0, read);
                        size += read;
                        // The statistics callback gets the session after each read, whereas
                        // FFmpegKit passes a Statistics object built from ffmpeg's progress.
                        statistics.apply(session);
                    }
                }
                if (size == 0) {
                    new File(String.format(pattern, index)).delete();
                    break;
                }
                window.addLast(index++);
                if (window.size() > listSize) {
                    int dropped = window.removeFirst();
                    if (deleteSegments) new File(String.format(pattern, dropped)).delete();
                }
                writePlaylist(playlist, pattern, duration, window, ended);
            }
        }
    }

    private static void writePlaylist(File playlist, String pattern, int duration, Deque<Integer> window, boolean ended)
            throws Exception {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + duration
                + "\n#EXT-X-MEDIA-SEQUENCE:" + window.peekFirst() + "\n");
        for (int index : window) {
            text.append("#EXTINF:").append(duration).append(".0,\n").append(new File(String.format(pattern, index)).getName()).append('\n');
        }
        if (ended) text.append("#EXT-X-ENDLIST\n");
        File temp = new File(playlist.getPath() + ".tmp");
        Files.write(temp.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(temp.toPath(), playlist.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
