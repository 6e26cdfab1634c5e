/*
 * Fetches one directory page for a URL and appends its entries to a list owned by the caller. The
 * response's nextPage, or an empty string when it is absent or null, is written back onto the
 * parent item so a later call can continue from it. Entries take the parent's isAdult flag:
 * folders carry it down, and under an adult parent every entry becomes a banner card with the
 * adult background, with live entries retyped as webcast.
 */
package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.R
import app.channels.ContentsManager
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class NextPageLoader(
    private val url: Ref.ObjectRef<String>,
    private val item: Ref.ObjectRef<JSONObject>,
    private val array: Ref.ObjectRef<ArrayList<JSONObject>>
) {
    suspend operator fun invoke(): ArrayList<JSONObject>? {
        val response = ContentsManager.getInstance().fetchDirectory(url.element)
        var nextPage = ""
        try {
            if (!response.isNull("nextPage"))
                nextPage = response.getString("nextPage")
        } catch (_: Exception) {}
        // Stored before the list is parsed, so the paging cursor is updated even when the response
        // has no list.
        item.element.put("nextPage", nextPage)
        try {
            val list: JSONArray = response.getJSONArray("list")
            var isAdult = false
            try {
                isAdult = item.element.getBoolean("isAdult")
            } catch (_: Exception) {}
            for (i in 0 until list.length()) {
                val entry = list.getJSONObject(i)
                var type = ""
                try {
                    if (!entry.isNull("type"))
                        type = entry.getString("type")
                } catch (_: Exception) {}
                // Lowercasing makes the checks below case-insensitive, so "Folder" or "LIVE" still
                // match.
                type = type.lowercase(Locale.getDefault())
                if (type == "folder")
                    entry.put("isAdult", isAdult)
                if (isAdult) {
                    if (type == "live")
                        entry.put("type", "webcast")
                    entry.put("cardType", "banner")
                    entry.put("iconResId", R.drawable.adult_bg)
                }
                array.element.add(entry)
            }
        } catch (_: Exception) {}
        return array.element
    }
}
