/*
 * Stand-in for the native library securexNative (SecurexNative's natives, the bridge that carries NPT callers to this
 * machine's stream server): a Robolectric shadow, registered in robolectric.properties. It keeps the relay hosts and
 * the target it is started with and counts the callers' ports it is given; it relays no traffic.
 */
package p2p;

import com.synedor.secure5.SecurexNative;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SecurexNative.class)
public class ShadowSecurexNative {
    private final Set<Integer> ports = ConcurrentHashMap.newKeySet();
    String[] hosts = {};
    String target = "";

    @Implementation
    protected int start(String[] hosts, String target) {
        this.hosts = hosts;
        this.target = target;
        return 0;
    }

    @Implementation
    protected int add(int port) {
        ports.add(port);
        return ports.size();
    }

    @Implementation
    protected int count() {
        return ports.size();
    }

    @Implementation
    protected int reset() {
        ports.clear();
        return 0;
    }

    @Implementation
    protected int stop() {
        ports.clear();
        hosts = new String[0];
        return 0;
    }
}
