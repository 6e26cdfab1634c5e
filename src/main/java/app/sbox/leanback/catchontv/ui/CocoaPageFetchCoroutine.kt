/*
 * Fetches one directory page through ContentsManager for a method, type and page number. It copies
 * the page's pageInfo onto the shared item and appends each listed card to the shared array,
 * defaulting the card's type to vod and marking it isCocoa.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class CocoaPageFetchCoroutine(private val method: String, private val type: Int, private val page: Ref.IntRef, private val item: Ref.ObjectRef<JSONObject?>, private val array: Ref.ObjectRef<ArrayList<JSONObject?>>) {
    operator fun invoke(): ArrayList<JSONObject?> {
        val data = ContentsManager.getInstance().fetchDirectoryPage(method, type, page.element)
        try {
            item.element!!.put("pageInfo", data.getJSONObject("pageInfo"))
            val jArray = data.getJSONArray("list")
            for (j in 0 until jArray.length()) {
                val card = jArray.getJSONObject(j)
                if (!card.has("type")) card.put("type", "vod")
                card.put("isCocoa", true)
                array.element!!.add(card)
            }
        } catch (_: Exception) {
        }
        // A missing pageInfo or list ends reading early, and the array is returned with whatever
        // cards it held up to that point.
        return array.element
    }
}
