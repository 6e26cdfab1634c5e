/*
 * Serves movie listings for one server, read from JSON files under the app's files directory, with
 * search, favorite removal and a background refresh. The constructor copies the server settings
 * and picks a per-server subdirectory. refreshCategories deletes the category file and launches a
 * coroutine on the IO dispatcher. loadList polls the loader's loaded flag before reading any file,
 * so a caller of loadList or search blocks until loaded turns true. LoadState holds that flag
 * together with the running job.
 */
package content;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import app.util.collect.Gzip;

import files.FileUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import app.sbox.leanback.catchontv.SboxApplication;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;


public final class MovieProvider extends RecentHistory {
    public ArrayList<JSONObject> items = new ArrayList<>();
    public ArrayList<JSONObject> favorites = new ArrayList<>();
    /**
     * Shared between refreshCategories, which starts and cancels its job, and loadList, which
     * waits on its flag.
     */
    public LoadState loader = new LoadState();

    public final class LoadState extends ViewModel {
        public Job job;
        /**
         * Volatile so that a write from another thread is seen by the polling loop in loadList.
         */
        public volatile boolean loaded;
    }

    public MovieProvider(JSONObject serverInfo) {
        super();
            try {
                // Round-trips through a string so later changes to the caller's object do not
                // reach this copy.
                this.serverInfo = new JSONObject(serverInfo.toString());
                setBaseUrl(this.serverInfo.getString("protocol") + "://" + this.serverInfo.getString("host") + "/");
                this.user = this.serverInfo.getString("user");
                this.password = this.serverInfo.getString("pass");
                this.subDir = this.serverInfo.getString("key");
                String path = SboxApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + this.subDir;
                File subPath = new File(path);
                FileUtils.ensureDir(subPath);
            } catch (Exception e) {
                // Any missing key or a failing directory creation resets every setting to empty;
                // with subDir empty, files are read straight from the files directory.
                setBaseUrl("");
                this.user = "";
                this.password = "";
                this.subDir = "";
            }
    }

    @Override
    public ArrayList<JSONObject> search(String query) {
        Intrinsics.checkNotNullParameter(query, "query");
        ArrayList<JSONObject> searched = new ArrayList<>();
        // Reads the full list, so this waits for loading just like any loadList call.
        ArrayList<JSONObject> vodList = loadList("xtMovie_all");
        int count = vodList.size();
        if (count > 0) {
            int i = 0;
            do {
                int index = i;
                i = index + 1;
                JSONObject item = vodList.get(index);
                String name = "";
                try {
                    if (!item.isNull("name")) {
                        name = item.getString("name");
                    }
                } catch (Exception e) {}
                // Case-insensitive substring match. Items without a name match only an empty
                // query, and an empty query returns every item.
                if (StringsKt.indexOf(name, query, 0, true) != -1) {
                    searched.add(vodList.get(index));
                }
            } while (i < count);
        }
        return searched;
    }

    public final ArrayList<JSONObject> loadList(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        ArrayList<JSONObject> categories = new ArrayList<>();
        // Block until the loader reports the data as loaded.
        try {
            while (!this.loader.loaded) Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt leaves through the unchecked rethrow instead of returning a partial
            // list.
            throw sneakyThrow(e);
        }
        try {
            String dir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            if (this.subDir.length() != 0) {
                dir = dir + "/" + this.subDir;
            }
            // For name xtMovie_all and subDir abc, the path is <filesDir>/abc/xtMovie_all.json.
            String filePath = dir + "/" + name + ".json";
            byte[] bytes = FileUtils.readBytes(new File(filePath));
            String text = "";
            try {
                text = Gzip.decompress(bytes);
            } catch (Exception e) {
                // Data that does not decompress as gzip is read as plain UTF-8 text.
                text = new String(bytes, Charsets.UTF_8);
            }
            JSONArray array = new JSONArray(text);
            int length = array.length();
            if (length > 0) {
                int i = 0;
                do {
                    int index = i;
                    i = index + 1;
                    try {
                        // Array elements that are not objects are skipped.
                        categories.add(array.getJSONObject(index));
                    } catch (Exception e) {
                    }
                } while (i < length);
            }
        } catch (Exception e2) {
        }
        // A missing file or bad JSON leaves the list empty or partly filled; it is still sorted by
        // num, highest first, and returned.
        try {
            Collections.sort(categories, EntryOrder.NUM_DESCENDING);
        } catch (Exception e3) {}
        return categories;
    }

    public final void refreshCategories() {
        LoadState loadState = this.loader;
        Job job = loadState.job;
        if (job != null) {
            // Any earlier job is cancelled even when data is already loaded, in which case no new
            // job starts.
            job.cancel(null);
        }
        if (!this.loader.loaded) {
            Context context = SboxApplication.getAppContext();
            String dir = context.getFilesDir().getAbsolutePath();
            if (this.subDir.length() != 0) {
                dir = dir + "/" + this.subDir;
            }
            String path = dir + "/xtMovieCate.json";
            Ref.ObjectRef<File> fileRef = new Ref.ObjectRef<>();
            File file = new File(path);
            fileRef.element = file;
            try {
                // The category file is deleted before the coroutine starts and is passed to it
                // through fileRef.
                file.delete();
            } catch (Exception e) {}
            this.loader.job = BuildersKt.launch(ViewModelKt.getViewModelScope(loadState), Dispatchers.getIO(), CoroutineStart.DEFAULT, new VodXtreamUpdateContinuation(this, context, fileRef, loadState));
        }
    }

    public final void removeFavorite(JSONObject contents) {
        String itemId = null;
        try {
            if (!contents.isNull("id")) itemId = contents.getString("id");
        } catch (Exception e) {}
        try {
            int len = this.favorites.size();
            int i = 0;
            if (len > 0) {
                do {
                    int index = i;
                    i = index + 1;
                    JSONObject favorite = this.favorites.get(index);
                    String favoriteId;
                    try {
                        favoriteId = !favorite.isNull("id") ? favorite.getString("id") : null;
                    } catch (Exception e) {
                        favoriteId = null;
                    }
                    // Matches the first favorite whose id equals the given one, case-sensitively.
                    // When contents has no id, the first favorite without an id matches, since two
                    // nulls compare equal.
                    if (StringsKt.equals(itemId, favoriteId, false)) {
                        this.favorites.remove(index);
                        // Returning right after the removal keeps the loop from reading past the
                        // shortened list.
                        return;
                    }
                } while (i < len);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public String getItemKey(JSONObject contents) {
        String itemKey = "";
        try {
            // The key is the string id, or empty when the id is missing.
            String id = contents.getString("id");
            itemKey = id;
            return itemKey;
        } catch (Exception e) {
            return itemKey;
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
