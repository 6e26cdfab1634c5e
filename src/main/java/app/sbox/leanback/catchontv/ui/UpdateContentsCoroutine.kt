/*
 * Refreshes the cards of one content row. It picks where the item's cards come from, waits for
 * them on the IO dispatcher when a fetch is needed, and then adds them to the row's adapter. A
 * root load replaces the adapter's contents and removes the row if nothing comes back, while a
 * later page load appends. The item's isLoading flag is cleared only when cards were added.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import rows.CardListRow

class UpdateContentsCoroutine(private val url: Ref.ObjectRef<String?>, private val item: Ref.ObjectRef<JSONObject?>, private val isRoot: Boolean, private val nextPage: Ref.IntRef, private val adapter: Ref.ObjectRef<ArrayObjectAdapter?>, private val owner: RowBrowseFragment.ContentRowsFragment, private val row: CardListRow) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val list = Ref.ObjectRef<ArrayList<JSONObject?>>()
        list.element = ArrayList()

        var data: Deferred<ArrayList<JSONObject?>>? = null

        // URLs with the omniiptv scheme go through RootDataFetchCoroutine; other items either use
        // their own embedded list or fetch a cocoa page.
        if (url.element!!.startsWith("omniiptv://")) {
            if (url.element!!.isEmpty()) {
                item.element!!.put("isLoading", false)
                return
            }
            data = scope.async(Dispatchers.IO) { RootDataFetchCoroutine(isRoot, item, url, list)() }
        } else if (!item.element!!.has("cocoa")) {
            // Cards come embedded in the item itself
            try {
                val array = item.element!!.getJSONArray("list")
                for (j in 0 until array.length()) {
                    val card = array.getJSONObject(j)
                    if (!card.has("type")) card.put("type", "vod")
                    card.put("isCocoa", true)
                    list.element!!.add(card)
                }
            } catch (_: java.lang.Exception) {
            }
        } else {
            // When missing from the cocoa object, method, type and page default to an empty
            // string, 0 and 0.
            val cocoa = item.element!!.getJSONObject("cocoa")
            var method = ""
            var type = 0
            val page = Ref.IntRef()
            try {
                method = if (!cocoa.isNull("method")) cocoa.getString("method") else ""
            } catch (ignored: java.lang.Exception) {
            }
            try {
                type = cocoa.getInt("type")
            } catch (ignored: java.lang.Exception) {
            }
            try {
                page.element = cocoa.getInt("page")
            } catch (ignored: java.lang.Exception) {
            }
            // For a non-root load the caller's nextPage counter overrides the stored page; for
            // example, cocoa page 1 with nextPage 3 fetches page 3.
            if (!isRoot) page.element = nextPage.element
            data = scope.async(Dispatchers.IO) { CocoaPageFetchCoroutine(method, type, page, item, list)() }
        }

        // When no fetch started, data stays null and the list keeps the embedded cards gathered
        // above.
        if (data != null) list.element = data.await()
        if (isRoot) {
            adapter.element!!.clear()
        }
        // An empty result on a non-root load leaves both the row and isLoading unchanged.
        if (list.element!!.size == 0) {
            if (isRoot) owner.rowsAdapter.remove(row)
        } else {
            adapter.element!!.addAll(adapter.element!!.size(), list.element!!)
            item.element!!.put("isLoading", false)
        }
    }
}
