/*
 * Stand-in for the backend's sec5 stream server, from which a box re-streams the channel the goblin server gives it
 * (GoblinServer): the channel's service url (plain HTTP, any free port on 127.0.0.1) answers with a redirect to its
 * play url, /live/play/<file>; the stream itself is served over HTTPS on port 8889 of the same host, the port the
 * re-stream service names: /<file> sends the data folder's media/<file> over and over, one copy a second, as a live
 * channel does, until the caller hangs up. Its TLS key is made with the JDK's keytool when it starts (ffmpeg checks no
 * certificate). One server a process: the system property sec5.url holds its service base url once it runs.
 */
package sbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Sec5Server {
    static final int STREAM_PORT = 8889;
    private static SSLContext tls;

    /** The url a box re-streams the channel of this media url from. */
    static synchronized String serviceUrl(String mediaUrl) throws Exception {
        if (System.getProperty("sec5.url") == null) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), STREAM_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", Sec5Server::handle);
                server.setExecutor(Executors.newCachedThreadPool(DataServer::daemon));
                Thread starter = DataServer.daemon(server::start);
                starter.start();
                starter.join();
            }
            System.setProperty("sec5.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        }
        return System.getProperty("sec5.url") + "sec5/" + mediaUrl.substring(mediaUrl.lastIndexOf('/') + 1);
    }

    private static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try (x) {
            File file = new File(ShadowSboxNative.folder(), "media/" + path.substring(path.lastIndexOf('/') + 1));
            if (path.startsWith("/sec5/")) {
                x.getResponseHeaders().set("Location", System.getProperty("sec5.url") + "live/play/" + file.getName());
                x.sendResponseHeaders(302, -1);
            } else if (!file.isFile()) {
                x.sendResponseHeaders(404, -1);
            } else {
                byte[] media = Files.readAllBytes(file.toPath());
                x.getResponseHeaders().set("Content-Type", "video/mp2t");
                x.sendResponseHeaders(200, 0);
                OutputStream out = x.getResponseBody();
                while (true) {
                    out.write(media);
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the caller hung up
        }
    }

    /** The TLS context of the stand-in's key (also the securex stand-in's), made the first time. */
    public static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        File store = File.createTempFile("sec5", ".p12");
        store.delete();
        store.deleteOnExit();
        char[] password = "sec5-stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sec5",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(password)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return tls = context;
    }
}
