/*
 * Fetches the series catalogue for one provider sub-directory through the native bridge and
 * rebuilds its gzip-compressed cache files. updateSeries first turns the category list into folder
 * objects, then attaches each series entry to its folder by category id. While doing so it also
 * collects an all list, a latest list and the favourites. The provider's cacheItems and favorites
 * are updated before the files are written: the all list, the latest list, one file per non-empty
 * folder, and last the folder index into cacheFile. loadState.loaded is set at the end whether or
 * not any step failed, and SeriesXtreamUpdateContinuation wraps the call as a suspend block.
 */
package content

import android.content.Context
import app.channels.ContentsManager
import app.channels.PlayDataManager
import app.util.collect.Gzip
import com.synedor.leanback.utils.SboxNative
import files.FileUtils
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null when the category id would place the file outside dir, for example an id holding
 * "../" or a slash, because canonicalizing resolves those segments and the parent then differs
 * from the base.
 */
private fun seriesFolderFile(dir: String, id: String): File? {
    val base = File(dir).canonicalFile
    val file = File(base, "xtSeries_$id.json").canonicalFile
    return if (file.parentFile == base) file else null
}

internal suspend fun SeriesProvider.updateSeries(
    context: Context,
    cacheFile: Ref.ObjectRef<File>,
    loadState: SeriesProvider.LoadState,
) {
    try {
        // The plain "movie" and "series" sub-directories share the unsuffixed key "xtSeries"; any
        // other subDir, e.g. "acc2", gives "xtSeriesacc2".
        val key = if (subDir == "movie" || subDir == "series") "" else subDir
        PlayDataManager.getInstance().loadPlayDataToCache("xtSeries$key")
        val request = JSONObject()
        request.put("function", "xt.getSeriesCategories")
        request.put("bu", baseUrl)
        request.put("i", user)
        request.put("p", password)
        // The reply must parse as a JSON array; otherwise the constructor throws and the outer
        // catch ends the whole update, leaving only loadState set.
        val categories = JSONArray(
            SboxNative.getInstance().sboxJniCall(request.toString()),
        )
        val folders = JSONArray()
        val foldersById = JSONObject()
        val length = categories.length()
        for (index in 0 until length) {
            // Non-object elements and categories without category_id are skipped; get().toString()
            // turns numeric and string ids into the same string key.
            val category = try {
                categories.getJSONObject(index)
            } catch (e: Exception) {
                continue
            }
            val categoryId = try {
                category.get("category_id").toString()
            } catch (e: Exception) {
                continue
            }
            val folder = JSONObject()
            // A category without category_name throws before folders.put, so it ends up in neither
            // folders nor foldersById.
            try {
                folder.put("type", "xtFolder")
                folder.put("mType", "series")
                folder.put("viewType", "grid")
                folder.put("xtKey", subDir)
                folder.put("id", categoryId)
                folder.put(
                    "name",
                    category.getString("category_name").trim(),
                )
                folder.put("list", JSONArray())
                folders.put(folder)
                // The same folder object sits in folders and in foldersById, so entries appended
                // through the map show up in folders; a repeated category id replaces the map
                // entry and leaves the earlier folder empty.
                foldersById.put(categoryId, folder)
            } catch (e: Exception) {
            }
        }
        // The credentials set above are kept; only function changes and c is added.
        request.put("function", "xt.getSeries")
        request.put("c", "0")
        val seriesList = JSONArray(
            SboxNative.getInstance().sboxJniCall(request.toString()),
        )
        val latest = JSONArray()
        val all = JSONArray()
        val favoriteItems = ArrayList<JSONObject>()
        val itemsById = HashMap<String, JSONObject>()
        val length2 = seriesList.length()
        for (index2 in 0 until length2) {
            try {
                val item = seriesList.getJSONObject(index2)
                val categoryId = item.getString("category_id")
                val seriesId = item.get("series_id").toString()
                val name = item.getString("name")
                val cover = try {
                    if (!item.isNull("cover")) {
                        item.getString("cover")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                // Normalize poster sizes to w500
                val icon =
                    cover.replace("/w600_and_h900_bestv2/", "/w500/", false).replace(
                        "/w154/",
                        "/w500/",
                        false,
                    )
                val entry = JSONObject()
                entry.put("id", seriesId)
                entry.put("type", "xtSeries")
                entry.put("xtKey", subDir)
                entry.put("name", name)
                entry.put("icon", icon)
                val lastModified = try {
                    if (!item.isNull("last_modified")) {
                        item.getString("last_modified")
                    } else {
                        "0"
                    }
                } catch (e: Exception) {
                    "0"
                }
                // A non-numeric last_modified makes toLong throw, which skips the item.
                entry.put("lm", lastModified.toLong())
                all.put(entry)
                // The latest list holds only the first 100 entries
                if (latest.length() < 100) {
                    latest.put(entry)
                }
                if (ContentsManager.getInstance().isFavorite(entry)) {
                    favoriteItems.add(entry)
                }
                foldersById.getJSONObject(categoryId).getJSONArray("list").put(entry)
                itemsById.put(seriesId, entry)
            } catch (e: Exception) {
            }
        }
        // Keyed by series id, so a repeated id keeps only the later entry.
        cacheItems(itemsById)
        itemsById.clear()
        favorites.clear()
        // The existing favorites list is refilled rather than replaced, in the order the API
        // returned the items.
        favorites.addAll(0, favoriteItems)
        // The directory is filesDir, with "/subDir" appended when subDir is non-empty, e.g.
        // filesDir/acc2/xtSeries_all.json.
        FileUtils.write(
            File(
                "${context.filesDir.absolutePath}${
                    if (subDir.isEmpty()) {
                        ""
                    } else {
                        "/$subDir"
                    }
                }/xtSeries_all.json"
            ),
            Gzip.compress(all.toString()),
        )
        FileUtils.write(
            File(
                "${context.filesDir.absolutePath}${
                    if (subDir.isEmpty()) {
                        ""
                    } else {
                        "/$subDir"
                    }
                }/xtSeries_latest.json"
            ),
            Gzip.compress(latest.toString()),
        )
        // Drop empty folders and store each folder's items in its own file
        for (i in folders.length() - 1 downTo 0) {
            // Walking from the last index down lets remove(i) drop a folder without shifting the
            // ones still to be visited.
            try {
                val folder = folders.getJSONObject(i)
                val list = folder.getJSONArray("list")
                val folderFile = seriesFolderFile(
                    "${context.filesDir.absolutePath}${
                        if (subDir.isEmpty()) {
                            ""
                        } else {
                            "/$subDir"
                        }
                    }",
                    folder.getString("id"),
                )
                // A folder goes when it got no entries or its id resolves outside the directory.
                if (list.length() == 0 || folderFile == null) {
                    folders.remove(i)
                } else {
                    FileUtils.write(
                        folderFile,
                        Gzip.compress(list.toString()),
                    )
                    // The item list lives in the folder file, so only the folder header goes into
                    // the index written to cacheFile.
                    folder.remove("list")
                }
            } catch (e: Exception) {
            }
        }
        // A failed index write is swallowed here, and the function carries on to set loadState.
        try {
            FileUtils.write(
                cacheFile.element,
                Gzip.compress(folders.toString()),
            )
        } catch (e: Exception) {
        }
    } catch (e: Exception) {
    }
    // This runs after both catches, so the provider is marked loaded even when the fetch or a
    // write failed.
    loadState.loaded = true
}

/** updateSeries as the launch block that SeriesProvider.refreshCategories starts. */
class SeriesXtreamUpdateContinuation(
    private val provider: SeriesProvider,
    private val context: Context,
    private val cacheFile: Ref.ObjectRef<File>,
    private val loadState: SeriesProvider.LoadState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; updateSeries runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) = provider.updateSeries(context, cacheFile, loadState)
}
