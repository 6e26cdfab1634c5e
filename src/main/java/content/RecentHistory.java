/*
 * Keeps an in-memory, most-recent-first list of up to 50 history items. Only their ids are saved,
 * as a JSON array in recentContents.json under the files directory or subDir. addHistory records
 * current, removeHistory drops one entry or all of them, and cacheItems rebuilds the list at load
 * time by looking the stored ids up in a map of all items. Items are matched through getItemKey,
 * which returns empty here, and an empty key makes add and remove do nothing. They take effect
 * only when a subclass overrides it with a non-empty key. All exceptions are swallowed.
 */
package content;

import app.sbox.leanback.catchontv.SboxApplication;

import files.FileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentHistory {

    public JSONObject serverInfo = new JSONObject();

    public String baseUrl = "";

    public String user = "";

    public String password = "";

    /** Sub-folder of the files directory that holds the history file; empty for the files directory itself. */
    public String subDir = "";

    /** Item that {@link #addHistory(JSONObject)} records. */
    public JSONObject current = new JSONObject();

    /**
     * Newest first; each entry is a separate copy of its source item with isHistory set to true.
     */
    public final ArrayList<JSONObject> history = new ArrayList<>();

    /**
     * Returns a new empty list; the history is not searched here.
     */
    public ArrayList<JSONObject> search(String query) {
        Intrinsics.checkNotNullParameter(query, "query");
        return new ArrayList<>();
    }

    /**
     * Records only when the entry's key equals current's id. It removes any older entry with that
     * id, puts a copy of current at the front, trims the list and rewrites the id file. Returns
     * true only after the write; an empty key, a mismatch or any exception gives false.
     */
    public boolean addHistory(JSONObject entry) {
        try {
            String id = getItemKey(entry);
            // current must hold an id string; otherwise getString throws and the call returns
            // false.
            if (!(id.length() == 0) && id.equals(this.current.getString("id"))) {
                Iterator<JSONObject> it = this.history.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    try {
                        // Entries without a readable id are stepped over, and the loop stops at
                        // the first match, so re-adding an item moves it to the front.
                        if (id.equals(it.next().getString("id"))) {
                            it.remove();
                            break;
                        }
                    } catch (Exception unused) {
                    }
                }
                // The copy is made through current's JSON text, so later changes to current do not
                // alter the stored entry and current itself never gets the isHistory flag.
                JSONObject copy = new JSONObject(this.current.toString());
                copy.put("isHistory", true);
                this.history.add(0, copy);
                // When the list grows past 50, the oldest entry is dropped.
                if (this.history.size() > 50) {
                    CollectionsKt.removeLast(this.history);
                }
                // Only ids are saved; cacheItems later rebuilds full items from them.
                JSONArray ids = new JSONArray();
                for (JSONObject item : this.history) {
                    try {
                        ids.put(item.getString("id"));
                    } catch (Exception unused2) {
                    }
                }
                // With subDir "live" the file is <filesDir>/live/recentContents.json; with an
                // empty subDir it sits directly in the files directory.
                String dir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
                if (this.subDir.length() != 0) {
                    dir = dir + '/' + this.subDir;
                }
                FileUtils.writeText(new File(dir + "/recentContents.json"), ids.toString());
                return true;
            }
        } catch (Exception unused3) {
        }
        return false;
    }

    public String getItemKey(JSONObject item) {
        return "";
    }

    /**
     * With rmAll true, clears the list and deletes the file. Otherwise it removes the first entry
     * whose id matches the record's key and rewrites the remaining ids. A missing or unreadable
     * rmAll counts as false, and an empty key changes nothing.
     */
    public void removeHistory(JSONObject record) {
        try {
            String dir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            if (this.subDir.length() != 0) {
                dir = dir + '/' + this.subDir;
            }
            String historyPath = Intrinsics.stringPlus(dir, "/recentContents.json");
            boolean removeAll = false;
            try {
                removeAll = record.getBoolean("rmAll");
            } catch (Exception unused) {
            }
            if (removeAll) {
                this.history.clear();
                new File(historyPath).delete();
                return;
            }
            String id = getItemKey(record);
            if (!(id.length() == 0)) {
                Iterator<JSONObject> it = this.history.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    try {
                        if (id.equals(it.next().getString("id"))) {
                            it.remove();
                            break;
                        }
                    } catch (Exception unused2) {
                    }
                }
                JSONArray ids = new JSONArray();
                for (JSONObject item : this.history) {
                    try {
                        ids.put(item.getString("id"));
                    } catch (Exception unused3) {
                    }
                }
                FileUtils.writeText(new File(historyPath), ids.toString());
            }
        } catch (Exception unused4) {
        }
    }

    /**
     * A null argument is rejected by the Kotlin parameter check before assignment.
     */
    public final void setBaseUrl(String baseUrl) {
        Intrinsics.checkNotNullParameter(baseUrl, "<set-?>");
        this.baseUrl = baseUrl;
    }

    // Rebuilds the history list from the stored ids, keeping only ids present in allMap.
    public void cacheItems(HashMap<String, JSONObject> allMap) {
        int index = 0;
        JSONArray ids = null;
        try {
            String dir = SboxApplication.getAppContext().getFilesDir().getAbsolutePath();
            String path = Intrinsics.stringPlus((this.subDir.length() != 0 ? dir + '/' + this.subDir : dir), "/recentContents.json");
            File file = new File(path);
            // FileUtils reads the file with the platform default charset.
            String text = FileUtils.readText(file, Charset.defaultCharset().name());
            ids = new JSONArray(text);
        } catch (Exception unused) {
            // A missing or unparsable file yields an empty array, so the history ends up empty.
            ids = new JSONArray();
        }
        // The list is cleared first, so entries already in memory are replaced, and the rebuilt
        // entries keep the file's order.
        this.history.clear();
        int length = ids.length();
        // Ids are visited in order, and an id missing from allMap or unreadable is skipped: stored
        // [a, x, b] with only a and b in allMap gives history [a, b].
        if (length > 0) {
            while (true) {
                int next = index + 1;
                try {
                    String key = ids.getString(index);
                    if (allMap.containsKey(key)) {
                        JSONObject item = allMap.get(key);
                        Intrinsics.checkNotNull(item);
                        // Each entry is copied through JSON text, so flagging it isHistory leaves
                        // the object in allMap untouched.
                        JSONObject copy = new JSONObject(item.toString());
                        copy.put("isHistory", true);
                        this.history.add(copy);
                    }
                } catch (Exception unused2) {
                }
                if (next >= length) {
                    return;
                }
                index = next;
            }
        }
    }
}
