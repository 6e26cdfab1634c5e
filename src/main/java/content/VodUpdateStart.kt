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
    private val ctx: Context,
    private val cFile: Ref.ObjectRef<File>,
    private val cacheHlp: ServerConfig.VodCategoryLoader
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
        var folders = org.json.JSONArray()
        var catMap = JSONObject()
        for (px in 0 until arr.length()) {
            try {
                val it = arr.getJSONObject(px)
                val id = it["category_id"].toString()
                val e = JSONObject().apply {
                    put("type", "19Folder")
                    put("isAdult", true)
                    put("viewType", "grid")
                    put("id", id)
                    // For example, "[19] Foo " becomes "Foo".
                    put("name", it.getString("category_name").replace("[19]", "").trim())
                    put("list", org.json.JSONArray())
                }
                folders.put(e)
                // catMap holds the same objects as folders, so items added through catMap also
                // fill the folder lists.
                catMap.put(id, e)
            } catch (ignored: Exception) {}
        }
        // The same params object is reused, so bu, i and p carry over. Only function changes, and
        // c is added.
        params.put("function", "xt.getVods")
        params.put("c", "0")
        raw = SboxNative.getInstance().sboxJniCall(params.toString())
        arr = JSONArray(raw)
        for (px in 0 until arr.length()) {
            try {
                val it = arr.getJSONObject(px)
                val catId = it.getString("category_id")
                val id = it["stream_id"].toString()
                val tp = it.getString("stream_type")
                val nameVal = it.getString("name")
                // Entries with an empty name are dropped.
                if (nameVal.isEmpty()) continue
                val icon_raw = try { if (!it.isNull("stream_icon")) it.getString("stream_icon") else "" } catch (ignored: Exception) { "" }
                // For example, ".../w154/x.jpg" becomes ".../w500/x.jpg".
                val icon = icon_raw.replace("/w600_and_h900_bestv2/", "/w500/").replace("/w154/", "/w500/")
                val directUrlVal = try { if (!it.isNull("direct_source")) it.getString("direct_source") else "" } catch (ignored: Exception) { "" }
                val e = JSONObject()
                val du: String
                try {
                if (directUrlVal.isEmpty()) {
                    val ext = it.getString("container_extension")
                    du = serverConfig.baseUrl + tp + "/" + serverConfig.user + "/" + serverConfig.password + "/" + id + "." + ext
                } else {
                    du = directUrlVal
                }
                e.put("id", id)
                e.put("isAdult", true)
                e.put("useCachePlay", true)
                } catch (ignored: Exception) { continue }
                // A missing or null "added" counts as 0. A non-numeric value makes toLong throw,
                // and the entry is dropped.
                val addedRaw = try { if (!it.isNull("added")) it.getString("added") else "0" } catch (ignored: Exception) { "0" }
                try {
                    e.put("num", addedRaw.toLong())
                    e.put("type", "19Vod")
                    e.put("name", nameVal)
                    e.put("icon", icon)
                    e.put("url", du)
                    // Items whose category_id is not in catMap throw here and are dropped.
                    catMap.getJSONObject(catId).getJSONArray("list").put(e)
                } catch (ignored: Exception) {}
            } catch (ignored: Exception) {}
        }
        val cnt = folders.length()
        // Walk backwards so removing empty folders keeps the remaining indices valid
        for (i in cnt - 1 downTo 0) {
            try {
                val jo = folders.getJSONObject(i)
                val ls = jo.getJSONArray("list")
                if (ls.length() == 0) folders.remove(i)
                else {
                    val foldFile = File(ctx.filesDir.absolutePath + "/19Vod_" + jo.getString("id") + ".json")
                    // The id comes from server data. A folder whose file would resolve outside
                    // filesDir is removed rather than written.
                    if (foldFile.canonicalFile.parentFile != ctx.filesDir.canonicalFile) {
                        folders.remove(i)
                    } else {
                        foldFile.writeText(ls.toString())
                        // The index file keeps only folder headers, and the items live in the
                        // per-folder file.
                        jo.remove("list")
                    }
                }
            } catch (ignored: Exception) {}
        }
        cFile.element.writeText(folders.toString())
    } catch (ignored: Exception) {}
    // This is set regardless of failure, so the file may be missing or stale.
    cacheHlp.loaded = true
}
}
