/*
 * Requests a numbered page of a directory by method and type, stores its pageInfo on the row's
 * contents and appends the page's entries to the shared list.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RowPageDataLoader(
    private val method: String,
    private val type: Int,
    private val page: Ref.IntRef,
    private val contents: Ref.ObjectRef<JSONObject>,
    private val array: Ref.ObjectRef<ArrayList<JSONObject>>
) {
    suspend operator fun invoke(): ArrayList<JSONObject>? {
        val response = ContentsManager.getInstance().fetchDirectoryPage(method, type, page.element)
        try {
            // If pageInfo or list is missing, the exception ends processing silently and the list
            // is returned with whatever was appended.
            contents.element.put("pageInfo", response.getJSONObject("pageInfo"))
            val list = response.getJSONArray("list")
            for (i in 0 until list.length()) {
                val entry = list.getJSONObject(i)
                // Entries without a type default to vod, and every entry is marked isCocoa.
                if (!entry.has("type")) entry.put("type", "vod")
                entry.put("isCocoa", true)
                array.element.add(entry)
            }
        } catch (_: Exception) {
        }
        return array.element
    }
}
