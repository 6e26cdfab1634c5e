package app.livetv.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import app.channels.ChannelList;
import app.channels.ContentsManager;
import app.channels.ProgramDataManager;
import com.synedor.leanback.utils.SboxNative;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** The state a successful licence check and data load leave (until the shared helper lands). */
final class Gate {
    static void pass() throws Exception {
        ContentsManager cm = ContentsManager.Companion.getInstance();
        String base = SboxNative.getInstance().sboxJniCall("{\"function\":\"http.getBaseUrl\"}");
        JSONObject host = new JSONObject().put("dataUB", base).put("epgUB", base);
        SboxNative.getInstance().sboxJniCall(new JSONObject().put("function", "omni.setHostData").put("data", host).toString());
        cm.getAppConfig().put("hostData", host).put("isRunMain", true);
        cm.setLastSyncTime(System.currentTimeMillis() + 30 * 86400_000L);
        cm.setSessionId(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/appdata.json")))));
        ChannelList channels = ChannelList.Companion.getInstance();
        channels.loadChannels(true);
        ProgramDataManager.EpgUpdateViewModel epg = ProgramDataManager.Companion.getInstance().updateViewModel;
        for (JSONObject channel : channels.getAllChannels()) {
            String id = channel.getString("id");
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> epg.updateEpgs(id, false, c));
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    static void screenshot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
