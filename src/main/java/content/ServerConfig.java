package content;

import a9.f1_2;
import a9.o0_2;

import android.content.Context;

import app.sbox.leanback.catchontv.SboxApplication;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

/**
 * Server connection settings, plus loaders for the live list and the VOD category list.
 */
public final class ServerConfig {

    public JSONObject serverInfo = new JSONObject();

    public String baseUrl;

    public String user;

    public String password;

    public LiveLoader liveLoader;

    public VodCategoryLoader vodCategoryLoader;

    public final class LiveLoader extends androidx.lifecycle.v_2 {

        public boolean loaded;

        public f1_2 job;
    }

    public final class VodCategoryLoader extends androidx.lifecycle.v_2 {

        public boolean loaded;

        public f1_2 job;
    }

    public ServerConfig(JSONObject config) {
        this.baseUrl = "";
        this.user = "";
        this.password = "";
        this.liveLoader = new LiveLoader();
        this.vodCategoryLoader = new VodCategoryLoader();
        try {
            // Parses a copy of the text so later changes to the caller's object do not affect
            // serverInfo.
            JSONObject info = new JSONObject(config.toString());
            this.serverInfo = info;
            this.baseUrl = info.getString("protocol") + "://" + this.serverInfo.getString("host") + "/";
            String string = this.serverInfo.getString("user");
            Intrinsics.checkNotNullExpressionValue(string, "mServerInfo.getString(\"user\")");
            this.user = string;
            String string2 = this.serverInfo.getString("pass");
            Intrinsics.checkNotNullExpressionValue(string2, "mServerInfo.getString(\"pass\")");
            this.password = string2;
        } catch (Exception unused) {
            this.baseUrl = "";
            this.user = "";
            this.password = "";
        }
    }

    // Cancels running loads, deletes the cached lists and downloads them again.
    public final void reload() {
        VodCategoryLoader vod = this.vodCategoryLoader;
        f1_2 vodJob = vod.job;
        if (vodJob != null) {
            vodJob.b0(null);
        }
        if (!vod.loaded) {
            Context context = SboxApplication.getAppContext();
            Ref.ObjectRef vodFileRef = new Ref.ObjectRef<>();
            // The cached file is deleted first so the new task cannot read stale data.
            String str = context.getFilesDir().getAbsolutePath() + "/19VodCate.json";
            vodFileRef.element = new File(str);
            try {
                new File(str).delete();
            } catch (Exception unused) {
            }
            // The task is launched with the loader's scope and the o0_2.b dispatcher, and the job
            // is kept so a later reload can cancel it.
            vod.job = a0.e_2.I(d0.c_2.m(vod), o0_2.b, 0, new VodCategoryTask(this, context, vodFileRef, vod, null), 2, null);
        }
        LiveLoader live = this.liveLoader;
        f1_2 liveJob = live.job;
        if (liveJob != null) {
            liveJob.b0(null);
        }
        if (!live.loaded) {
            Ref.ObjectRef liveFileRef = new Ref.ObjectRef<>();
            String str2 = SboxApplication.getAppContext().getFilesDir().getAbsolutePath() + "/19Live.json";
            liveFileRef.element = new File(str2);
            try {
                new File(str2).delete();
            } catch (Exception unused2) {
            }
            live.job = a0.e_2.I(d0.c_2.m(live), o0_2.b, 0, new LiveTask(this, liveFileRef, live, null), 2, null);
        }
    }
}
