/*
 * Refreshes the adult VOD catalogue with two native calls. xt.getVodCategories yields the folders,
 * then xt.getVods yields the items, and each item is appended to the list of its folder. Each
 * non-empty folder has its item list written to its own file under filesDir and its list field
 * removed, while empty folders are dropped. The remaining folder array goes to the cache file, and
 * loader.loaded is set even if any step fails.
 */
package content

import android.content.Context
import com.synedor.leanback.utils.SboxNative
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The adult VOD refresh, the launch block that ServerConfig.reload starts. */
class VodUpdateStart(
    private val serverConfig: ServerConfig,
    private val context: Context,
    private val cacheFile: Ref.ObjectRef<File>,
    private val loader: ServerConfig.VodCategoryLoader
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
        val params = JSONObject().apply {
            put("function", "xt.getVodCategories")
            put("bu", serverConfig.baseUrl)
            put("i", serverConfig.user)
            put("p", serverConfig.password)
        }
        var raw = SboxNative.getInstance().sboxJniCall(params.toString())
        var arr = JSONArray(raw)
        var folders = JSONArray()
        var foldersById = JSONObject()
        for (i in 0 until arr.length()) {
            try {
                val it = arr.getJSONObject(i)
                val id = it["category_id"].toString()
                val folder = JSONObject().apply {
                    put("type", "19Folder")
                    put("isAdult", true)
                    put("viewType", "grid")
                    put("id", id)
                    // Strips the "[19]" tag and then trims, so " [19] Foo " becomes "Foo".
                    put("name", it.getString("category_name").replace("[19]", "").trim())
                    put("list", JSONArray())
                }
                folders.put(folder)
                // foldersById holds the same objects as folders, so items added through foldersById also
                // fill the folder lists.
                foldersById.put(id, folder)
            } catch (ignored: Exception) {}
        }
        // This reuses params, so bu, i and p carry over; only function changes and c is added.
        params.put("function", "xt.getVods")
        params.put("c", "0")
        raw = SboxNative.getInstance().sboxJniCall(params.toString())
        arr = JSONArray(raw)
        for (i in 0 until arr.length()) {
            try {
                val it = arr.getJSONObject(i)
                val catId = it.getString("category_id")
                val id = it["stream_id"].toString()
                val streamType = it.getString("stream_type")
                val name = it.getString("name")
                if (name.isEmpty()) continue
                val streamIcon = try { if (!it.isNull("stream_icon")) it.getString("stream_icon") else "" } catch (ignored: Exception) { "" }
                // Rewrites two image-size path segments in the icon URL to /w500/.
                val icon = streamIcon.replace("/w600_and_h900_bestv2/", "/w500/").replace("/w154/", "/w500/")
                val directSource = try { if (!it.isNull("direct_source")) it.getString("direct_source") else "" } catch (ignored: Exception) { "" }
                val entry = JSONObject()
                val url: String
                // When there is no direct_source and container_extension is missing, getString
                // throws and the continue in the catch drops the item.
                try {
                if (directSource.isEmpty()) {
                    val ext = it.getString("container_extension")
                    url = serverConfig.baseUrl + streamType + "/" + serverConfig.user + "/" + serverConfig.password + "/" + id + "." + ext
                } else {
                    url = directSource
                }
                entry.put("id", id)
                entry.put("isAdult", true)
                entry.put("useCachePlay", true)
                } catch (ignored: Exception) { continue }
                // A missing or null added becomes "0". A non-numeric value makes toLong throw, and
                // the item is then never added to a folder.
                val added = try { if (!it.isNull("added")) it.getString("added") else "0" } catch (ignored: Exception) { "0" }
                try {
                    entry.put("num", added.toLong())
                    entry.put("type", "19Vod")
                    entry.put("name", name)
                    entry.put("icon", icon)
                    entry.put("url", url)
                    // Items whose category_id is not in foldersById throw here and are dropped.
                    foldersById.getJSONObject(catId).getJSONArray("list").put(entry)
                } catch (ignored: Exception) {}
            } catch (ignored: Exception) {}
        }
        val count = folders.length()
        // Walk backwards so removing empty folders keeps the remaining indices valid
        for (i in count - 1 downTo 0) {
            try {
                val folder = folders.getJSONObject(i)
                val list = folder.getJSONArray("list")
                if (list.length() == 0) folders.remove(i)
                else {
                    // The items of each folder go to 19Vod_<id>.json in filesDir, and the cached
                    // folder keeps only its metadata.
                    val folderFile = File(context.filesDir.absolutePath + "/19Vod_" + folder.getString("id") + ".json")
                    // Comparing canonical parents keeps only ids that resolve directly inside
                    // filesDir. An id with path separators or ".." would place the file elsewhere,
                    // so that folder is dropped.
                    if (folderFile.canonicalFile.parentFile != context.filesDir.canonicalFile) {
                        folders.remove(i)
                    } else {
                        folderFile.writeText(list.toString())
                        folder.remove("list")
                    }
                }
            } catch (ignored: Exception) {}
        }
        cacheFile.element.writeText(folders.toString())
    } catch (ignored: Exception) {}
    // This is outside the try, so anything waiting on the loader is released even after an error.
    loader.loaded = true
}
}
