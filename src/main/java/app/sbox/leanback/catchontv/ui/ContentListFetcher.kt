/*
 * Loads the directory listing for a URL and returns the entries of its "list" array, each marked
 * with the parent contents' isAdult flag.
 */
package app.sbox.leanback.catchontv.ui

import app.channels.ContentsManager
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ContentListFetcher internal constructor(private val url: String,
                                              private val contents: Ref.ObjectRef<JSONObject>) {
    suspend operator fun invoke(): ArrayList<JSONObject> {
        val result = ContentsManager.getInstance().fetchDirectory(url)
        val list = ArrayList<JSONObject>()
        var isAdultContent = false
        // The flag stays false if the holder is null or "isAdult" is missing or not a boolean.
        try { isAdultContent = contents.element!!.getBoolean("isAdult")
        } catch (e: Exception) { /*ignore*/ }
        try {
            // A missing "list" gives an empty result; a bad entry partway through keeps the
            // entries already added.
            val array = result.getJSONArray("list")
            for (index in 0 until array.length()) {
                val info = array.getJSONObject(index)
                info.put("isAdult", isAdultContent)
                list.add(info)
            }
        }
        catch (e: Exception) { /*ignore*/ }
        return list
    }
}
