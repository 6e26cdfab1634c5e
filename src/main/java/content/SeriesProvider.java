/*
 * Serves series listings for one server from JSON files under the app's files directory, with name
 * search, favorite removal and a background refresh of the series category file. The constructor
 * copies the server settings and chooses a per-server subdirectory. refreshCategories cancels any
 * running job and, while loaded is false, deletes xtSeriesCate.json and launches a coroutine on
 * the IO dispatcher. loadList waits on the same loaded flag before reading. Items are keyed by
 * seriesId, falling back to id.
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


public final class SeriesProvider extends RecentHistory {
    public ArrayList<JSONObject> favorites = new ArrayList<>();
    /**
     * Shared state: refreshCategories stores the job here and loadList polls loaded, so both must
     * use this same instance.
     */
    public LoadState loader = new LoadState();

    public final class LoadState extends ViewModel {
        public Job job;
        public volatile boolean loaded;
    }

    public SeriesProvider(JSONObject serverInfo) {
        super();
            try {
                // Parsing the string form gives a separate copy that the caller's object cannot
                // change.
                this.serverInfo = new JSONObject(serverInfo.toString());
                setBaseUrl(this.serverInfo.getString("protocol") + "://" + this.serverInfo.getString("host") + "/");
                this.user = this.serverInfo.getString("user");
                this.password = this.serverInfo.getString("pass");
                this.subDir = this.serverInfo.getString("key");
                String path = SboxApplication.getAppContext().getFilesDir().getAbsolutePath() + "/" + this.subDir;
                File subPath = new File(path);
                FileUtils.ensureDir(subPath);
            } catch (Exception e) {
                // A missing key or a failing directory creation empties the URL and credentials.
                setBaseUrl("");
                this.user = "";
                this.password = "";
            }
    }

    @Override
    public String getItemKey(JSONObject contents) {
        String itemKey;
        try {
            // seriesId takes precedence; if it is absent, id is used, and an item with neither
            // gets an empty key.
            itemKey = contents.getString("seriesId");
        } catch (Exception e) {
            try {
                if (!contents.isNull("id")) {
                    itemKey = contents.getString("id");
                } else {
                    itemKey = "";
                }
            } catch (Exception e1) {
                itemKey = "";
            }
        }
        return itemKey;
    }

    @Override
    public ArrayList<JSONObject> search(String query) {
        Intrinsics.checkNotNullParameter(query, "query");
        ArrayList<JSONObject> searched = new ArrayList<>();
        // Searches the complete series list, waiting for loading like any other loadList call.
        ArrayList<JSONObject> vodList = loadList("xtSeries_all");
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
                // Case-insensitive substring test: query tal matches name Total, and an empty
                // query matches every item, including ones without a name.
                if (StringsKt.indexOf(name, query, 0, true) != -1) {
                    searched.add(vodList.get(index));
                }
            } while (i < count);
        }
        return searched;
    }

    public final ArrayList<JSONObject> loadList(String label) {
        ArrayList<JSONObject> category = new ArrayList<>();
        // Block until the loader reports the data as loaded.
        try {
            while (!this.loader.loaded) Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt while waiting leaves as the InterruptedException itself, unchecked.
            throw sneakyThrow(e);
        }
        try {
            String dir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            if (this.subDir.length() != 0) {
                dir = dir + "/" + this.subDir;
            }
            // For label xtSeries_all and subDir abc, this is <filesDir>/abc/xtSeries_all.json;
            // with an empty subDir, the file sits directly in the files directory.
            String filePath = dir + "/" + label + ".json";
            byte[] bytes = FileUtils.readBytes(new File(filePath));
            String text = "";
            try {
                text = Gzip.decompress(bytes);
            } catch (Exception e) {
                // When the bytes are not gzip data, they are taken as plain UTF-8 JSON.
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
                        // Skips any array element that is not a JSON object instead of dropping
                        // the whole list.
                        category.add(array.getJSONObject(index));
                    } catch (Exception e) {
                    }
                } while (i < length);
            }
        } catch (Exception e2) {
        }
        try {
            // Any failure from reading, parsing or sorting still returns the list as built so far,
            // possibly empty.
            Collections.sort(category, ItemComparator.byLastModified);
        } catch (Exception e3) {}
        return category;
    }

    public final void refreshCategories() {
        LoadState loader = this.loader;
        Job job = loader.job;
        if (job != null) {
            // Cancelled whether or not loading has finished; a new job starts only while loaded is
            // false.
            job.cancel(null);
        }
        if (!this.loader.loaded) {
            Context context = SboxApplication.getAppContext();
            String dir = context.getFilesDir().getAbsolutePath();
            if (this.subDir.length() != 0) {
                dir = dir + "/" + this.subDir;
            }
            String path = dir + "/xtSeriesCate.json";
            Ref.ObjectRef<File> fileRef = new Ref.ObjectRef<>();
            File file = new File(path);
            fileRef.element = file;
            try {
                // The category file is removed before the new coroutine starts and is handed to it
                // through fileRef.
                file.delete();
            } catch (Exception e) {}
            this.loader.job = BuildersKt.launch(ViewModelKt.getViewModelScope(loader), Dispatchers.getIO(), CoroutineStart.DEFAULT, new SeriesXtreamUpdateContinuation(this, context, fileRef, loader));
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
                    // Removes only the first favorite with an equal id, compared case-sensitively.
                    // If contents has no id, the first favorite lacking one is removed, since two
                    // nulls count as equal.
                    if (StringsKt.equals(itemId, favoriteId, false)) {
                        this.favorites.remove(index);
                        // Stopping after one removal avoids indexing past the list, which is now
                        // one shorter than len.
                        return;
                    }
                } while (i < len);
            }
        } catch (Exception e) {}
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged; the method never
        // returns.
        throw (T) thrown;
    }
}
