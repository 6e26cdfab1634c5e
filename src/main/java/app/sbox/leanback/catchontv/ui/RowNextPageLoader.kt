/*
 * Fetches one directory page for a row's URL and appends its entries to the shared list, in the
 * same way as NextPageLoader but reading and updating the row's contents object.
 */
package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.R
import app.channels.ContentsManager
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class RowNextPageLoader(
    private val url: Ref.ObjectRef<String>,
    private val contents: Ref.ObjectRef<JSONObject>,
    private val array: Ref.ObjectRef<ArrayList<JSONObject>>
) {
    suspend operator fun invoke(): ArrayList<JSONObject>? {
        val response = ContentsManager.getInstance().fetchDirectory(url.element)
        var nextPage = ""
        try {
            if (!response.isNull("nextPage")) nextPage = response.getString("nextPage")
        } catch (_: Exception) {
        }
        // The cursor is saved before parsing, and set to an empty string when the response has
        // none.
        contents.element.put("nextPage", nextPage)
        try {
            val list: JSONArray = response.getJSONArray("list")
            var isAdult = false
            try {
                // A missing or non-boolean isAdult counts as false.
                isAdult = contents.element.getBoolean("isAdult")
            } catch (_: Exception) {
            }
            for (i in 0 until list.length()) {
                val entry = list.getJSONObject(i)
                var type = ""
                try {
                    if (!entry.isNull("type")) type = entry.getString("type")
                } catch (_: Exception) {
                }
                type = type.lowercase(Locale.getDefault())
                if (type == "folder") entry.put("isAdult", isAdult)
                // Under an adult row every entry becomes a banner with the adult background, and
                // live entries are retyped as webcast.
                if (isAdult) {
                    if (type == "live") entry.put("type", "webcast")
                    entry.put("cardType", "banner")
                    entry.put("iconResId", R.drawable.adult_bg)
                }
                // A malformed entry throws to the outer catch and stops the loop, keeping the
                // entries already added.
                array.element.add(entry)
            }
        } catch (_: Exception) {
        }
        return array.element
    }

}
