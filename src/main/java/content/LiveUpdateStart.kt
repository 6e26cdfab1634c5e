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
    private val cFile: Ref.ObjectRef<File>,
    private val cacheHlp: ServerConfig.LiveLoader
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
        val lives = JSONObject().apply {
            put("function", "xt.getLives")
            put("bu", serverConfig.baseUrl)
            put("i", serverConfig.user)
            put("p", serverConfig.password)
            put("c", "0")
        }
        val raw = SboxNative.getInstance().sboxJniCall(lives.toString())
        val arr = JSONArray(raw)
        val cats = org.json.JSONArray()
        for (px in 0 until arr.length()) {
            // A malformed entry is skipped, and the rest of the list is still built.
            try {
                val it = arr.getJSONObject(px)
                val id = it["stream_id"].toString()
                val e = JSONObject().apply {
                    put("type", "19Itv")
                    put("isAdult", true)
                    put("id", id)
                    put("name", it.getString("name"))
                }
                // A null, missing or unreadable icon falls back to the bundled drawable.
                val raw_icon = try { if (!it.isNull("stream_icon")) it.getString("stream_icon") else "" } catch (ignored: Exception) { "" }
                if (raw_icon.isEmpty()) e.put("iconResId", R.drawable.adult_bg)
                else e.put("icon", raw_icon)
                val direct = try { if (!it.isNull("direct_source")) it.getString("direct_source") else "" } catch (ignored: Exception) { "" }
                e.put("url", if (direct.isNotEmpty()) direct else (serverConfig.baseUrl + "live/" + serverConfig.user + "/" + serverConfig.password + "/" + id + ".ts"))
                cats.put(e)
            } catch (ignored: Exception) {}
        }
        // The file is written only if the native call and the parse both succeeded.
        cFile.element.writeText(cats.toString())
    } catch (ignored: Exception) {}
    // This is set even when the call, parse or write failed, so the file may be missing or stale.
    cacheHlp.loaded = true
}
}
