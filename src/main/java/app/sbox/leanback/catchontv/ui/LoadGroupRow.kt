/*
 * Fetches one group row's items from its addon using the row's url, then posts them to the main
 * thread, where appendRowItems adds them to the row adapter.
 */
package app.sbox.leanback.catchontv.ui

import addons.AddonClient
import androidx.leanback.widget.ArrayObjectAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import rows.CardListRow

suspend fun CoroutineScope.loadGroupRow( addon: AddonClient,  row: JSONObject, adapter: ArrayObjectAdapter, contentRow: RowBrowseFragment.ContentRowsFragment, cardRow: CardListRow) {
    val result: JSONObject
    try {
        val rowUrl = row.getString("url")
        result = addon.fetch(rowUrl)
        // nextUrl holds the serialized nextPage object, or an empty string when the response has
        // none; any earlier failure, including a missing url, abandons the row and leaves the
        // adapter untouched.
        if (!result.has("nextPage")) {
            row.put("nextUrl", "")
        }else {
            try {
                row.put("nextUrl", result.getJSONObject("nextPage").toString())
            } catch (e: Exception) { }
        }
    } catch (e: Exception) { return }
    try {
        val arrayOfItems: ArrayList<JSONObject> = result.get("list") as ArrayList<JSONObject>
        launch(Dispatchers.Main) {
            appendRowItems(adapter, arrayOfItems, row, contentRow, cardRow)
        }
    } catch (e: Exception) { }
}
