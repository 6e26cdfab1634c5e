package app.sbox.leanback.catchontv;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;

import app.channels.ContentsManager;

import com.synedor.leanback.utils.SboxNative;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import r2.SplashFragment;

/**
 * Puts a test behind the licence gate. The app starts as for a user and its startup check runs against the backend
 * stand-in, which refuses; the splash is then given the server data a successful check would have left (that reply,
 * with opState 0 and the stand-in's session data: appdata.json and its main menu; the Xtream account of xtream.json),
 * and the data load goes on.
 */
public final class BehindGate {
    /** The main activity once the data has loaded: on the main screen, or on the first run's channel-group picker. */
    public static MainActivity start(boolean firstRun) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // isRunMain false sends the load to the channel-group picker; true sends it to the main
        // screen.
        ContentsManager.Companion.getInstance().getAppConfig().put("isRunMain", !firstRun);
        SplashFragment splash = activity.homeFragment;
        // Waits for the refused check's reply before building on it.
        runUntil(() -> splash.getServerData().length() > 0);
        String base = SboxNative.Companion.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
        Path appData = Path.of(System.getProperty("sbox.data", "stubs/data"), "appdata.json");
        // {base} in appdata.json is replaced with the running server's base URL before parsing.
        JSONObject session = new JSONObject(Files.readString(appData, StandardCharsets.UTF_8).replace("{base}", base));
        // Copied through toString, so the splash's own object is replaced only by setServerData
        // below.
        JSONObject data = new JSONObject(splash.getServerData().toString()).put("opState", 0);
        for (Iterator<String> keys = session.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Session keys overwrite keys of the same name in the reply.
            data.put(key, session.get(key));
        }
        // The accounts the check hands out: the stand-in's Xtream account, under the main menu's keys.
        JSONObject account = new JSONObject(Files.readString(appData.resolveSibling("xtream.json"), StandardCharsets.UTF_8));
        JSONObject epgCache = ContentsManager.Companion.getInstance().getEpgCache();
        for (String key : new String[] {"movie", "series"}) {
            epgCache.put(key, new JSONObject().put("key", key).put("protocol", "http").put("host", URI.create(base).getAuthority())
                    .put("user", account.getString("user")).put("pass", account.getString("pass")));
        }
        splash.setServerData(data);
        // ... and the subscription's expiry, which the check itself sets (the stand-in's refusal carries none): a month on.
        ContentsManager.Companion.getInstance().setLastSyncTime(System.currentTimeMillis() + 30 * 86_400_000L);
        // Runs only after server data and expiry are set, since handleOpState continues the load
        // from them.
        splash.handleOpState();
        // On the first run the picker joins the splash, so more than one fragment means it has
        // opened.
        runUntil(() -> firstRun ? activity.getSupportFragmentManager().getFragments().size() > 1 : activity.mainFragment != null);
        // The update screen that the stand-in's newer version opened at the start is left aside.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /** A copy of the example data (stubs/data) in a new folder, made the backend stand-in's (sbox.data) for a test to change. */
    public static Path dataCopy() throws Exception {
        // The folder is not removed; callers clear sbox.data when done so later tests use
        // stubs/data again.
        Path folder = Files.createTempDirectory("sbox");
        FileUtils.copyDirectory(Path.of("stubs/data").toFile(), folder.toFile());
        System.setProperty("sbox.data", folder.toString());
        return folder;
    }

    /** Robolectric's codec shadows stand for the MPEG audio (layer II) decoder that the stand-in's streams need. */
    public static void mp2Decoder() {
        // Registers an audio/mpeg-L2 decoder for 48 kHz mono. Without it the example streams'
        // audio track has no codec.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("audio.mp2.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg-L2", 48000, 1)).build()).build());
        // 8192-byte buffers; the codec copies its input to its output unchanged.
        ShadowMediaCodec.addDecoder("audio.mp2.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /** Runs the main looper 20 ms at a time, the background threads working meanwhile, until done holds (10 s at most). */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 20 ms looper time make 10 s. The real 20 ms sleep gives background threads
        // time between checks. The check runs after idling, so even a condition already true
        // advances the looper 20 ms once.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
