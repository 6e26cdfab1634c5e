/*
 * Fetches the adult live channel list and caches it. An xt.getLives request built from the
 * ServerConfig credentials goes through the native call, and each returned stream becomes a
 * channel object. The whole array is then written to the file held in cacheFile. If anything fails
 * before that write, the file is left as it was, but loader.loaded is still set at the end.
 */
package content

import app.sbox.leanback.catchontv.R
import com.synedor.leanback.utils.SboxNative
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** The adult live refresh, the launch block that ServerConfig.reload starts. */
class LiveUpdateStart(
    private val serverConfig: ServerConfig,
    private val cacheFile: Ref.ObjectRef<File>,
    private val loader: ServerConfig.LiveLoader
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
        val request = JSONObject().apply {
            put("function", "xt.getLives")
            put("bu", serverConfig.baseUrl)
            put("i", serverConfig.user)
            put("p", serverConfig.password)
            put("c", "0")
        }
        val raw = SboxNative.getInstance().sboxJniCall(request.toString())
        val arr = JSONArray(raw)
        val channels = JSONArray()
        // Each item has its own try, so an entry without stream_id or name is skipped while the
        // rest are kept.
        for (i in 0 until arr.length()) {
            try {
                val it = arr.getJSONObject(i)
                val id = it["stream_id"].toString()
                val channel = JSONObject().apply {
                    put("type", "19Itv")
                    put("isAdult", true)
                    put("id", id)
                    put("name", it.getString("name"))
                }
                val icon = try { if (!it.isNull("stream_icon")) it.getString("stream_icon") else "" } catch (ignored: Exception) { "" }
                if (icon.isEmpty()) channel.put("iconResId", R.drawable.adult_bg)
                else channel.put("icon", icon)
                val direct = try { if (!it.isNull("direct_source")) it.getString("direct_source") else "" } catch (ignored: Exception) { "" }
                channel.put("url", if (direct.isNotEmpty()) direct else (serverConfig.baseUrl + "live/" + serverConfig.user + "/" + serverConfig.password + "/" + id + ".ts"))
                channels.put(channel)
            } catch (ignored: Exception) {}
        }
        cacheFile.element.writeText(channels.toString())
    } catch (ignored: Exception) {}
    // This sits outside the try, so the loader is marked done even when the fetch, parse or write
    // failed.
    loader.loaded = true
}
}
