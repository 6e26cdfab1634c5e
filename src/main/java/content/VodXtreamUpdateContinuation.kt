/*
 * Fetches the VOD catalogue for one provider sub-directory through the native bridge and rebuilds
 * its gzip-compressed cache files. updateVod turns each category into a folder object and also
 * appends the raw category to the provider's items. It then builds one movie entry per stream,
 * with a playback URL, an optional tmdb id and its added time, and attaches each entry to its
 * folder by category id. The all list, latest list, favourites, per-folder files and the folder
 * index in cacheFile are then written in the same order as for series. loadState.loaded is set at
 * the end regardless of failures, and VodXtreamUpdateContinuation wraps the call as a suspend
 * block.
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
 * Returns null when the id would place the file outside dir, e.g. an id holding "../" or a slash,
 * since the canonical parent then differs from the base.
 */
private fun movieFolderFile(dir: String, id: String): File? {
    val base = File(dir).canonicalFile
    val file = File(base, "xtMovie_$id.json").canonicalFile
    return if (file.parentFile == base) file else null
}

internal suspend fun MovieProvider.updateVod(
    context: Context,
    cacheFile: Ref.ObjectRef<File>,
    loadState: MovieProvider.LoadState,
) {
    try {
        // "movie" and "series" share the key "xtMovie"; any other subDir, e.g. "acc2", gives
        // "xtMovieacc2".
        val key = if (subDir == "movie" || subDir == "series") "" else subDir
        PlayDataManager.getInstance().loadPlayDataToCache("xtMovie$key")
        val request = JSONObject()
        request.put("function", "xt.getVodCategories")
        request.put("bu", baseUrl)
        request.put("i", user)
        request.put("p", password)
        // A reply that is not a JSON array throws, and the outer catch ends the update with only
        // loadState set.
        val categories = JSONArray(
            SboxNative.getInstance().sboxJniCall(request.toString()),
        )
        val folders = JSONArray()
        val foldersById = JSONObject()
        val length = categories.length()
        for (index in 0 until length) {
            // Non-object elements and categories without category_id are skipped; toString() maps
            // numeric and string ids to the same key.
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
            // This happens before the name is read, so a category dropped by the catch below for
            // lacking category_name is still added to items.
            items.add(category)
            val folder = JSONObject()
            try {
                folder.put("type", "xtFolder")
                folder.put("mType", "movie")
                folder.put("viewType", "grid")
                folder.put("xtKey", subDir)
                folder.put("id", categoryId)
                folder.put(
                    "name",
                    category.getString("category_name").trim(),
                )
                folder.put("list", JSONArray())
                folders.put(folder)
                // folders and foldersById hold the same object, so entries appended through the
                // map appear in folders; a repeated id replaces the map entry and leaves the
                // earlier folder empty.
                foldersById.put(categoryId, folder)
            } catch (e: Exception) {
            }
        }
        // The credentials set above stay in place; only function changes and c is added.
        request.put("function", "xt.getVods")
        request.put("c", "0")
        val vods = JSONArray(
            SboxNative.getInstance().sboxJniCall(request.toString()),
        )
        val latest = JSONArray()
        val all = JSONArray()
        val favoriteItems = ArrayList<JSONObject>()
        val itemsById = HashMap<String, JSONObject>()
        val length2 = vods.length()
        for (index2 in 0 until length2) {
            try {
                val item = vods.getJSONObject(index2)
                val categoryId = item.getString("category_id")
                val streamId = item.get("stream_id").toString()
                val streamType = item.getString("stream_type")
                val name = item.getString("name")
                // The continue inside the try skips entries with an empty name.
                if (name.isEmpty()) continue
                val streamIcon = try {
                    if (!item.isNull("stream_icon")) {
                        item.getString("stream_icon")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                // Normalize poster sizes to w500
                val icon =
                    streamIcon.replace("/w600_and_h900_bestv2/", "/w500/", false).replace(
                        "/w154/",
                        "/w500/",
                        false,
                    )
                val directSource = try {
                    if (!item.isNull("direct_source")) {
                        item.getString("direct_source")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                var url = directSource
                // Without a direct source, build the stream URL from the account data
                if (url.isEmpty()) {
                    // No separator is inserted after baseUrl. For example, with streamType
                    // "movie", user u, password p, stream id 42 and extension mkv, the URL is
                    // baseUrl + "movie/u/p/42.mkv". A missing container_extension throws and skips
                    // the item.
                    url =
                        "${baseUrl}$streamType/$user/$password/$streamId.${item.getString("container_extension")}"
                }
                val tmdbId = try {
                    if (!item.isNull("tmdb")) {
                        item.getString("tmdb")
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                val entry = JSONObject()
                entry.put("id", streamId)
                entry.put("useCachePlay", true)
                val added = try {
                    if (!item.isNull("added")) {
                        item.getString("added")
                    } else {
                        "0"
                    }
                } catch (e: Exception) {
                    "0"
                }
                // added is stored as num; a non-numeric value makes toLong throw, which skips the
                // item.
                entry.put("num", added.toLong())
                entry.put("type", "xtMovie")
                entry.put("xtKey", subDir)
                entry.put("streamType", streamType)
                entry.put("name", name)
                entry.put("icon", icon)
                entry.put("categoryId", categoryId)
                entry.put("url", url)
                // tmdbId is left out of the entry when the source has none or it is null.
                if (tmdbId.isNotEmpty()) {
                    entry.put("tmdbId", tmdbId)
                }
                all.put(entry)
                // The latest list holds only the first 100 entries
                if (latest.length() < 100) {
                    latest.put(entry)
                }
                if (ContentsManager.getInstance().isFavorite(entry)) {
                    favoriteItems.add(entry)
                }
                foldersById.getJSONObject(categoryId).getJSONArray("list").put(entry)
                itemsById.put(streamId, entry)
            } catch (e: Exception) {
            }
        }
        // Keyed by stream id, so a repeated id keeps only the later entry.
        cacheItems(itemsById)
        itemsById.clear()
        favorites.clear()
        // The existing favorites list is refilled in API order rather than replaced.
        favorites.addAll(0, favoriteItems)
        // The directory is filesDir, with "/subDir" appended when subDir is non-empty, e.g.
        // filesDir/acc2/xtMovie_all.json.
        FileUtils.write(
            File(
                "${context.filesDir.absolutePath}${
                    if (subDir.isEmpty()) {
                        ""
                    } else {
                        "/$subDir"
                    }
                }/xtMovie_all.json"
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
                }/xtMovie_latest.json"
            ),
            Gzip.compress(latest.toString()),
        )
        // Drop empty folders and store each folder's items in its own file
        for (i in folders.length() - 1 downTo 0) {
            // Going from the last index down keeps remove(i) from shifting folders not yet
            // visited.
            try {
                val folder = folders.getJSONObject(i)
                val list = folder.getJSONArray("list")
                val folderFile = movieFolderFile(
                    "${context.filesDir.absolutePath}${
                        if (subDir.isEmpty()) {
                            ""
                        } else {
                            "/$subDir"
                        }
                    }",
                    folder.getString("id"),
                )
                // Folders with no entries, or with an id that resolves outside the directory, are
                // removed from the index.
                if (list.length() == 0 || folderFile == null) {
                    folders.remove(i)
                } else {
                    FileUtils.write(
                        folderFile,
                        Gzip.compress(list.toString()),
                    )
                    // The entries are now in the folder's own file, so the index written to cacheFile
                    // keeps only the folder headers.
                    folder.remove("list")
                }
            } catch (e: Exception) {
            }
        }
        // A failed index write is swallowed, so control still reaches loadState below.
        try {
            FileUtils.write(
                cacheFile.element,
                Gzip.compress(folders.toString()),
            )
        } catch (e: Exception) {
        }
    } catch (e: Exception) {
    }
    // This runs after both catches, so loaded becomes true even when the fetch or a write failed.
    loadState.loaded = true
}

/** updateVod as the launch block that MovieProvider.refreshCategories starts. */
class VodXtreamUpdateContinuation(
    private val provider: MovieProvider,
    private val context: Context,
    private val cacheFile: Ref.ObjectRef<File>,
    private val loadState: MovieProvider.LoadState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is not used; updateVod runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) = provider.updateVod(context, cacheFile, loadState)
}
