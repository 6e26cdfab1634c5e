/*
 * Loads one page of a grid's contents, choosing the source by URL scheme or by a cocoa descriptor
 * on the item. It waits for the IO fetch to finish, then appends the results to the grid adapter
 * and clears the item's isLoading flag.
 */
package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject

suspend fun CoroutineScope.updateContents(url: String, item: JSONObject, isRoot: Boolean, nextPage: Int, contentGrid: RowBrowseFragment.ContentGridFragment) {
    val itemsList = ArrayList<JSONObject>()
    if (url.startsWith("omniiptv://")) {
        if (url.isEmpty()) {
            item.put("isLoading", false)
            return
        }
        val deferred = async(Dispatchers.IO) { fetchPageItems(url, item, contentGrid, itemsList) }
        deferred.await()
    } else if (item.has("cocoa")) {
        val cocoa = item.getJSONObject("cocoa")
        var method = try { if (!cocoa.isNull("method")) cocoa.getString("method") else "" } catch (e: Exception) { "" }
        var type = 0
        var page = 0
        try { type = cocoa.getInt("type") } catch (e: Exception) { }
        try { page = cocoa.getInt("page") } catch (e: Exception) { }
        // A root load uses the descriptor's own page, and later loads use the caller's nextPage
        // instead; for example, a stored page 1 with nextPage 3 fetches page 3.
        if (!isRoot) {
            page = nextPage
        }
        val deferred = async(Dispatchers.IO) { fetchCocoaItems(method, type, page, item, itemsList) }
        deferred.await()
    }
    if (itemsList.size > 0) {
        var adapter = contentGrid.rowAdapter
        adapter.addAll(adapter.size(), itemsList)
    }
    item.put("isLoading", false)
    // Only the root load hides the busy indicator.
    if (isRoot) {
        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
