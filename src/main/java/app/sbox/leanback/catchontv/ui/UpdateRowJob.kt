/*
 * Fetches one page of addon data in the background and merges it into a Leanback row, storing the
 * next-page marker and loading flag on the shared item JSON. A root load replaces the row's cards
 * and removes the row when it comes back empty.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import addons.AddonClient
import rows.CardListRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref
import org.json.JSONObject

suspend fun updateRow(scope: CoroutineScope, fragment: RowBrowseFragment.ContentRowsFragment, item: Ref.ObjectRef<JSONObject>, isRoot: Boolean, row: CardListRow, url: Ref.ObjectRef<String>) {
    val addon: AddonClient = item.element["addon"] as AddonClient
    // Only root loads of an item with an addon use the fragment's dispatcher, and all others use
    // the IO pool.
    val dispatcher = if (isRoot && item.element.has("addon")) fragment.ioDispatcher else Dispatchers.IO

    val job = scope.async(dispatcher) {
        AddonDataFetchCoroutine(addon, url)()
    }

    val data = job.await()
    // If the scope was cancelled, only the loading flag is cleared, leaving the cards and nextUrl
    // untouched.
    if (!scope.isActive) {
        item.element.put("isLoading", false)
        return
    }

    // A malformed nextPage keeps the old nextUrl, while a missing one clears it.
    if (data.has("nextPage")) {
        try {
            val nextPage: JSONObject = data.getJSONObject("nextPage")
            item.element.put("nextUrl", nextPage.toString())
        } catch (e: Exception) {}
    } else item.element.put("nextUrl", "")

    val adapter: ArrayObjectAdapter = row.adapter as ArrayObjectAdapter
    // Root loads replace the cards, and later pages append after the existing ones.
    if (isRoot) adapter.clear()

    // On failure, the row is dropped only if it holds no cards.
    try {
        item.element.put("isLoading", false)
        adapter.addAll(adapter.size(), data["list"] as ArrayList<JSONObject>)
        if (isRoot && adapter.size() == 0) {
            item.element.remove("nextPos")
            fragment.rowsAdapter.remove(row)
        }
    } catch (e: Exception) {
        item.element.remove("nextPos")
        if (adapter.size() == 0) fragment.rowsAdapter.remove(row)
    }
    item.element.put("isLoading", false)
}
