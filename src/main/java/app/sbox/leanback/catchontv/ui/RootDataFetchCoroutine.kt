/*
 * Loads one directory listing for a content item on behalf of UpdateContentsCoroutine. It fetches
 * the URL held in the shared reference, records the listing's next page on the shared item, and
 * appends each listed card to the shared array, adjusted for adult items. It returns that array.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import app.sbox.leanback.catchontv.R
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RootDataFetchCoroutine(private val isRoot: Boolean, private val item: Ref.ObjectRef<JSONObject?>, private val url: Ref.ObjectRef<String?>, private val array: Ref.ObjectRef<ArrayList<JSONObject?>>) {
    operator fun invoke(): ArrayList<JSONObject?> {
        if (isRoot) {
            var eventIsRunning = false
            try {
                eventIsRunning = item.element!!.getBoolean("runInitEvent")
            } catch (ignored: Exception) {
            }
            // For a root item with runInitEvent true, a separate directory fetch runs first and
            // its result is discarded.
            if (eventIsRunning) ContentsManager.getInstance().fetchDirectory("omniiptv://sbox.patch.omniiptv.omnivista/?function=ReplayEvntAjaxPHP")
        }

        val data = ContentsManager.getInstance().fetchDirectory(url.element!!)
        var nextPage = ""
        try {
            // An absent or null nextPage becomes an empty string, so the item receives a string
            // value either way.
            nextPage = if (!data.isNull("nextPage")) data.getString("nextPage") else ""
        } catch (_: Exception) {
        }

        item.element!!.put("nextPage", nextPage)
        try {
            val list = data.getJSONArray("list")
            var isAdult = false
            try {
                isAdult = item.element!!.getBoolean("isAdult")
            } catch (_: Exception) {
            }
            for (j in 0 until list.length()) {
                val card = list.getJSONObject(j)
                var type = ""
                try {
                    type = if (!card.isNull("type")) card.getString("type") else ""
                } catch (_: Exception) {
                }
                // Folders inherit the parent item's isAdult flag. Inside an adult item every card
                // becomes a banner with the adult background, and live cards are retyped as
                // webcast.
                if (type.lowercase(Locale.getDefault()) == "folder") card.put("isAdult", isAdult)
                if (isAdult) {
                    if (type.lowercase(Locale.getDefault()) == "live") card.put("type", "webcast")
                    card.put("cardType", "banner")
                    card.put("iconResId", R.drawable.adult_bg)
                }
                array.element!!.add(card)
            }
        } catch (_: Exception) {
        }
        return array.element
    }
}
