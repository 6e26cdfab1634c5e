/*
 * Fetches one directory page by method, type and page number, stores its pageInfo on the caller's
 * item, and appends each listed entry to the given array, marking it isCocoa and defaulting its
 * type to vod.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import org.json.JSONObject

suspend fun fetchCocoaItems(method: String, type: Int, page: Int, item: JSONObject, array: ArrayList<JSONObject>): ArrayList<JSONObject> {
    val result = ContentsManager.getInstance().fetchDirectoryPage(method, type, page)
    item.put("pageInfo", result.getJSONObject("pageInfo"))
    try {
        val itemsList = result.getJSONArray("list")
        for (i in 0 until itemsList.length()) {
            val content = itemsList.getJSONObject(i)
            if (!content.has("type"))
                content.put("type", "vod")
            content.put("isCocoa", true)
            array.add(content)
        }
    } catch (e: Exception) { }
    return array
}
