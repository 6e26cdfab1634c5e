/*
 * Stand-in for the native library securexNative (SecurexNative's natives, the bridge that carries NPT callers to this
 * machine's stream server): a Robolectric shadow, registered in robolectric.properties. It keeps the relay hosts and
 * the target ("host:port") it is started with; each caller's punched port it is given is served on this machine over
 * TLS on TCP (the stand-in Cronet engine speaks HTTPS over TCP, not QUIC), and every connection to it is carried to the
 * target and back, until reset or stop drops them. The TLS key is the sec5 stand-in's (Sec5Server).
 */
package p2p;

import com.synedor.secure5.SecurexNative;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sbox.DataServer;
import sbox.Sec5Server;

@Implements(SecurexNative.class)
public class ShadowSecurexNative {
    private final Map<Integer, ServerSocket> ports = new ConcurrentHashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    String[] hosts = {};
    String target = "";

    @Implementation
    protected int start(String[] hosts, String target) {
        this.hosts = hosts;
        this.target = target;
        return 0;
    }

    @Implementation
    protected int add(int port) throws Exception {
        if (!ports.containsKey(port)) {
            ServerSocket server = Sec5Server.tls().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            ports.put(port, server);
            DataServer.daemon(() -> carry(server)).start();
        }
        return ports.size();
    }

    @Implementation
    protected int count() {
        return ports.size();
    }

    @Implementation
    protected int reset() {
        for (ServerSocket server : ports.values()) close(server);
        for (Socket connection : connections) close(connection);
        ports.clear();
        return 0;
    }

    @Implementation
    protected int stop() {
        reset();
        hosts = new String[0];
        return 0;
    }

    /** Each connection to the caller's port goes on to the target, both ways, until either side ends. */
    private void carry(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket caller = server.accept();
                int colon = target.lastIndexOf(':');
                try {
                    Socket stream = new Socket(target.substring(0, colon), Integer.parseInt(target.substring(colon + 1)));
                    connections.add(caller);
                    connections.add(stream);
                    DataServer.daemon(() -> pipe(caller, stream)).start();
                    DataServer.daemon(() -> pipe(stream, caller)).start();
                } catch (IOException e) {
                    close(caller); // the target refused this caller
                }
            } catch (IOException e) {
                // reset or stop closed the port
            }
        }
    }

    private void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // the other direction ended first
        }
        close(from);
        close(to);
        connections.remove(from);
        connections.remove(to);
    }

    private static void close(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception e) {
            // already closed
        }
    }
}
