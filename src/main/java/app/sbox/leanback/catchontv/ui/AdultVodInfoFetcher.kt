/*
 * Looks up detail metadata for the current item from the provider stored under the "adult" key and
 * turns it into a mediaInfo object for the detail panel. fetch reads the item's "id" from the
 * fragment's contents and makes one xt.getVodInfo call through the native bridge with that
 * provider's base URL, user and password. It then maps fields of the reply's "info" object to keys
 * such as plot, fanArt, actor and year. Each field is read under its own guard, so a missing or
 * malformed value only drops that key. Any result that carries mediaInfo also carries an age,
 * which is 19 unless the reply gives a parseable one.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import content.ServerConfig
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import j2.JsonUtils

/** Fetches Xtream VOD info for the "adult" key. Returns mediaInfo JSON. Runs on IO. */
internal class AdultVodInfoFetcher(
    private val fragment: ContentsDetailFragment.ContentRowsFragment
) {
    suspend fun CoroutineScope.fetch(): JSONObject {
        // Precondition: ContentsManager must hold a ServerConfig under "adult"; otherwise this
        // cast throws out of fetch, since nothing here catches it.
        val client = ContentsManager.getInstance().xtreamClients["adult"] as ServerConfig
        val contents = fragment.contents
        val output = JSONObject()
        val streamId = try {
            if (!contents.isNull("id")) contents.getString("id") else ""
        } catch (e: Exception) { "" }

        // With no id, no call is made and the empty object is returned.
        if (streamId.isNotEmpty()) {
            val json = JSONObject().apply {
                put("function", "xt.getVodInfo")
                put("bu", client.baseUrl)
                put("i", client.user)
                put("p", client.password)
                put("id", streamId)
            }

            // The reply must be JSON text; if parsing fails, the outer catch leads to the age-only
            // fallback below.
            val reply = SboxNative.getInstance().sboxJniCall(json.toString())

            try {
                val response = JSONObject(reply)
                val mediaInfo = try {
                    if (!response.isNull("info")) response.getJSONObject("info") else null
                } catch (e: Exception) { null }

                // A reply without a non-empty "info" object returns the empty output, without the
                // age fallback.
                if (mediaInfo == null || mediaInfo.length() == 0) return output

                val info = JSONObject()

                // "description" is preferred and "plot" is the fallback; either is stored trimmed
                // under "plot".
                var str = try {
                    if (!mediaInfo.isNull("description")) mediaInfo.getString("description") else ""
                } catch (e: Exception) { "" }
                if (str.isEmpty()) {
                    str = try {
                        if (!mediaInfo.isNull("plot")) mediaInfo.getString("plot") else ""
                    } catch (e: Exception) { "" }
                }
                if (str.isNotEmpty()) info.put("plot", str.trim())

                var backdrops: JSONArray? = try {
                    if (!mediaInfo.isNull("backdrop_path")) mediaInfo.getJSONArray("backdrop_path") else null
                } catch (e: Exception) { null }

                // The first non-empty backdrop wins, with known size segments rewritten to /w780/,
                // so ".../w300/x.jpg" becomes ".../w780/x.jpg"; other paths are kept as they are.
                if (backdrops != null && backdrops.length() > 0) {
                    for (i in 0 until backdrops.length()) {
                        str = try { backdrops.getString(i) } catch (e: Exception) { continue }
                        if (str.isEmpty()) continue
                        try {
                            info.put(
                                "fanArt", (str
                                    .replace("/w600_and_h900_bestv2/", "/w780/")
                                    .replace("/w220_and_h330_face/", "/w780/")
                                    .replace("/w1280/", "/w780/")
                                    .replace("/w300/", "/w780/")
                                    .replace("/w185/", "/w780/"))
                                    .trim()
                            )
                            break
                        } catch (e: Exception) {}
                    }
                }

                str = JsonUtils.getString(mediaInfo, "youtube_trailer", "")!!
                if (str.isNotEmpty()) info.put("trailer", str.trim())
                str = JsonUtils.getString(mediaInfo, "director", "")!!
                if (str.isNotEmpty()) info.put("director", str.trim())
                // "actors" is preferred and "cast" is the fallback; either is stored as "actor".
                str = JsonUtils.getString(mediaInfo, "actors", "")!!
                if (str.isEmpty()) str = JsonUtils.getString(mediaInfo, "cast", "")!!
                if (str.isNotEmpty()) info.put("actor", str.trim())
                str = JsonUtils.getString(mediaInfo, "genre", "")!!
                if (str.isNotEmpty()) info.put("genres", str.trim())
                str = JsonUtils.getString(mediaInfo, "releasedate", "")!!
                // Only the text before the first '-' is parsed as the year; if that text is not an
                // integer, year stays unset.
                if (str.isNotEmpty()) try { info.put("year", str.split("-")[0].toInt()) } catch (e: Exception) {}

                var duration = 0

                // The default is written first, so a missing, empty or digit-free age keeps 19,
                // while a parsed age overwrites it, e.g. "18+" becomes 18.
                info.put("age", 19)
                str = try {
                    if (!mediaInfo.isNull("age")) mediaInfo.getString("age") else ""
                } catch (e: Exception) { "" }
                if (str.isNotEmpty()) try { info.put("age", str.replace("[^0-9]".toRegex(), "").toInt()) } catch (e: Exception) {}

                // A non-integer or absent "duration" gives 0, which falls back to duration_secs /
                // 60 with integer division, e.g. 5430 gives 90; only positive values are stored.
                duration = try {
                    var durationText: String
                    try {
                        durationText = if (!mediaInfo.isNull("duration")) mediaInfo.getString("duration") else "0"
                    } catch (e: Exception) { durationText = "0" }
                    durationText.toInt()
                } catch (e: Exception) { 0 }
                if (duration == 0) {
                    duration = try { mediaInfo.getInt("duration_secs") / 60 } catch (e: Exception) { 0 }
                }
                try { if (duration > 0) info.put("duration", duration) } catch (e: Exception) {}

                // This is the normal exit: info always holds an age at this point, so mediaInfo is
                // always set.
                try {
                    if (info.length() > 0) output.put("mediaInfo", info)
                    return output
                } catch (e: Exception) {}
            } catch (e: Exception) {}
            // Reached only when something outside the per-field guards throws; the result is
            // mediaInfo holding just the default age.
            output.apply { put("mediaInfo", JSONObject().put("age", 19)) }
        }
        return output
    }
}
