/*
 * Holds a server's connection settings, parsed from a config object, and two loaders whose jobs
 * fetch the VOD category list and the live list into cache files. The constructor derives baseUrl,
 * user and password. reload cancels each loader's running job. Then, for each loader not marked
 * loaded, it deletes that loader's cache file and launches a new task on the IO dispatcher in the
 * loader's view-model scope.
 */
package content;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import android.content.Context;

import app.sbox.leanback.catchontv.SboxApplication;

import java.io.File;

import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class ServerConfig {

    public JSONObject serverInfo = new JSONObject();

    public String baseUrl;

    public String user;

    public String password;

    public LiveLoader liveLoader;

    public VodCategoryLoader vodCategoryLoader;

    /**
     * When loaded is true, reload cancels this loader's job but keeps the file and starts no new
     * task; job holds the last launched task so that it can be cancelled.
     */
    public final class LiveLoader extends ViewModel {

        public boolean loaded;

        public Job job;
    }

    public final class VodCategoryLoader extends ViewModel {

        public boolean loaded;

        public Job job;
    }

    public ServerConfig(JSONObject config) {
        this.baseUrl = "";
        this.user = "";
        this.password = "";
        this.liveLoader = new LiveLoader();
        this.vodCategoryLoader = new VodCategoryLoader();
        try {
            JSONObject info = new JSONObject(config.toString());
            this.serverInfo = info;
            this.baseUrl = info.getString("protocol") + "://" + this.serverInfo.getString("host") + "/";
            this.user = this.serverInfo.getString("user");
            this.password = this.serverInfo.getString("pass");
        } catch (Exception unused) {
            this.baseUrl = "";
            this.user = "";
            this.password = "";
        }
    }

    // Cancels running loads, deletes the cached lists and downloads them again.
    public final void reload() {
        VodCategoryLoader vod = this.vodCategoryLoader;
        Job vodJob = vod.job;
        if (vodJob != null) {
            // The job is cancelled even when loaded is true, so no earlier task keeps running
            // alongside a new one; null means the default cancellation cause.
            vodJob.cancel(null);
        }
        if (!vod.loaded) {
            Context context = SboxApplication.getAppContext();
            Ref.ObjectRef<File> vodFileRef = new Ref.ObjectRef<>();
            String vodPath = context.getFilesDir().getAbsolutePath() + "/19VodCate.json";
            vodFileRef.element = new File(vodPath);
            try {
                // The old list is removed from disk before the new task is launched.
                new File(vodPath).delete();
            } catch (Exception unused) {
            }
            // The task is launched with the loader's scope and the IO dispatcher, and the job
            // is kept so a later reload can cancel it.
            vod.job = BuildersKt.launch(ViewModelKt.getViewModelScope(vod), Dispatchers.getIO(), CoroutineStart.DEFAULT, new VodUpdateStart(this, context, vodFileRef, vod));
        }
        LiveLoader live = this.liveLoader;
        Job liveJob = live.job;
        if (liveJob != null) {
            liveJob.cancel(null);
        }
        if (!live.loaded) {
            Ref.ObjectRef<File> liveFileRef = new Ref.ObjectRef<>();
            String livePath = SboxApplication.getAppContext().getFilesDir().getAbsolutePath() + "/19Live.json";
            liveFileRef.element = new File(livePath);
            try {
                new File(livePath).delete();
            } catch (Exception unused2) {
            }
            // Same steps for the live list with its own file; unlike the VOD task, this one is not
            // given the context.
            live.job = BuildersKt.launch(ViewModelKt.getViewModelScope(live), Dispatchers.getIO(), CoroutineStart.DEFAULT, new LiveUpdateStart(this, liveFileRef, live));
        }
    }
}
