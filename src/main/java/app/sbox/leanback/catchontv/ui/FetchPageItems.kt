/*
 * Fetches a directory by URL, records the next-page link on the item (an empty string when it is
 * absent or null), and appends each listed entry to the caller's array, returning that same array.
 */
package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.R
import app.channels.ContentsManager
import org.json.JSONObject
import java.util.Locale

suspend fun fetchPageItems(url: String, item: JSONObject, contentGrid: RowBrowseFragment.ContentGridFragment, array: ArrayList<JSONObject>): ArrayList<JSONObject> {
    val result = ContentsManager.getInstance().fetchDirectory(url)
    var nextPage = ""
    try { nextPage = if (!result.isNull("nextPage")) result.getString("nextPage") else "" } catch (e: Exception) { }
    item.put("nextPage", nextPage)
    try {
        val itemsList = result.getJSONArray("list")
        val parent = contentGrid.contents
        // Adult status is read from the grid's parent contents, and folder entries are tagged with
        // that flag.
        val isAdult = try { parent.getBoolean("isAdult") } catch (e: Exception) { false }
        for (i in 0 until itemsList.length()) {
            val content = itemsList.getJSONObject(i)
            var ctype = try { if (!content.isNull("type")) content.getString("type") else "" } catch (e: Exception) { "" }
            ctype = ctype.lowercase(Locale.getDefault())
            if (ctype == "folder") {
                content.put("isAdult", isAdult)
            }
            // Under an adult parent, every entry gets the adult icon and live entries are retyped
            // as webcast; the type check ignores case, so "LIVE" matches too.
            if (isAdult) {
                 if (ctype == "live")
                     content.put("type", "webcast")
                content.put("iconResId", R.drawable.adult_bg)
            }
            array.add(content)
        }
    } catch (e: Exception) { }
    return array
}
