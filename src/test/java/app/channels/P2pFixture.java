package app.channels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.preference.PreferenceManager;

import app.npt.Secure5Service;
import app.sbox.leanback.catchontv.BehindGate;

import com.synedor.app.secure5.SecurexService;
import com.synedor.leanback.utils.SboxNative;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The P2P jobs start behind the licence gate, on a copy of the backend stand-in's data with the given goblin.json. */
public final class P2pFixture {
    /** The example's goblin.json, to change for a test. */
    public static JSONObject goblin() throws Exception {
        // A relative path, read from the working directory. Every call parses a fresh object, so
        // one test's changes never reach another.
        return new JSONObject(Files.readString(Path.of("stubs/data/goblin.json")));
    }

    /**
     * Behind the gate, with what the successful check's p2p_on and p2p_urlbase leave: P2P on, the business unit of this
     * backend (BehindGate leaves the expiry). SecurexService is bound as on a device; the relay and the DNS-over-HTTPS resolver are this machine.
     * Returns the backend's base url.
     */
    public static String behindGate(JSONObject goblin) throws Exception {
        Files.writeString(BehindGate.dataCopy().resolve("goblin.json"), goblin.toString());
        String base = call(new JSONObject().put("function", "http.getBaseUrl"));
        Application app = RuntimeEnvironment.getApplication();
        // bindService for SecurexService then hands back this service's binder, as on a device.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SecurexService.class),
                Robolectric.setupService(SecurexService.class).onBind(new Intent()));
        // commit() writes synchronously, so the hosts are stored before the gate starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_npt_host", "127.0.0.1")
                .putString("prefs_doh_url", base + "dns-query").commit();
        BehindGate.start(false);
        // Set after start, with the values the successful check would have left.
        GoblinManager.getInstance().setP2pOn(true);
        // The business unit is the base url with "goblin" appended.
        GoblinManager.getInstance().setBusinessUnit(base + "goblin");
        return base;
    }

    /** Stops the service and the loops, and leaves the process-wide GoblinManager as before the gate (P2P off). */
    public static void stop() {
        Secure5Service.INSTANCE.stop();
        GoblinManager goblin = GoblinManager.getInstance();
        // A job is null when its loop never started, for example in a test that ends before the
        // network comes up.
        if (goblin.getNetworkState().getJob() != null) goblin.getNetworkState().getJob().cancel(null);
        if (goblin.getPlayLogModel().getJob() != null) goblin.getPlayLogModel().getJob().cancel(null);
        goblin.setP2pOn(false);
        goblin.setBusinessUnit("");
        // Emptied so that a later test's wait on the channel map cannot be met by an entry left
        // over from this one.
        goblin.setChannelMap(new JSONObject());
        System.clearProperty("sbox.data");
    }

    /** The callback the splash registers ten seconds after the data load; null until then. */
    public static ConnectivityManager.NetworkCallback callback() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The first registered callback, or null. This serves both as "registered yet" and as
        // "unregistered" after termination.
        return shadowOf(connectivity).getNetworkCallbacks().stream().findFirst().orElse(null);
    }

    /** The network comes up once the splash has registered its callback; the box has been up a minute (its first join is due). */
    public static void networkUp() throws InterruptedException {
        // onAvailable is called on this callback, so it must exist first.
        runUntil(() -> callback() != null);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        callback().onAvailable(connectivity.getActiveNetwork());
    }

    public static String call(JSONObject request) {
        return SboxNative.Companion.getInstance().sboxJniCall(request.toString());
    }

    /** BehindGate.runUntil for up to 40 s: the splash waits 10 s, the re-stream service is ready after 10 s of output. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Four rounds of BehindGate.runUntil, about ten seconds each, make the 40 s limit.
        for (int i = 1; ; i++) {
            try {
                BehindGate.runUntil(done);
                return;
            } catch (AssertionError e) {
                // Only the fourth timeout is rethrown. The earlier ones just start another round.
                if (i == 4) throw e;
            }
        }
    }
}
