/*
 * Fetches a page for a row through the contents' addon, records the next-page pointer in the
 * shared contents object, and appends the returned items to the row's adapter. A root call clears
 * the adapter first and removes the row from the fragment when it ends up empty. Whenever the
 * method returns without throwing, isLoading has been set to false.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import addons.AddonClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import rows.CardListRow

class ContentRowUpdater internal constructor(
    private val scope: CoroutineScope,
    private val contents: Ref.ObjectRef<JSONObject>,
    private val isRoot: Boolean,
    private val contentsFragment: SubRowBrowseFragment.ContentRowsFragment,
    private val row: CardListRow,
    private val url: Ref.ObjectRef<String>,
) {

    suspend operator fun invoke() {
        // Throws a ClassCastException when "addon" is absent or is not an AddonClient, before any
        // work is started.
        val addon = contents.element.get("addon") as AddonClient
        // The fragment's own IO dispatcher is used only for root rows whose contents hold an
        // addon; otherwise Dispatchers.IO.
        val addonCall = scope.async(if (isRoot && contents.element.has("addon")) contentsFragment.ioDispatcher
        else Dispatchers.IO) {
            AddonDataFetcher(addon = addon, url = url)()
        }
        val result = addonCall.await() as JSONObject
        // Checked after the await, so a cancelled scope returns before the adapter is changed.
        if (!scope.isActive) { // action cancelled
            contents.element.put("isLoading", false)
            return
        }
        if (result.has("nextPage"))
        {
            try { contents.element.put("nextUrl", result.getJSONObject("nextPage").toString())} catch (e: Exception) { /*ignore*/ }
        }
        else
        {
            // Records that the result had no nextPage.
            contents.element.put("nextUrl", "")
        }
        val adapter = row.adapter as ArrayObjectAdapter
        if (isRoot)
        {
            adapter.clear()
        }
        try {
            contents.element.put("isLoading", false)
            // If "list" is absent or not an ArrayList, this throws and control passes to the catch
            // below.
            val list: ArrayList<JSONObject> = result.get("list") as ArrayList<JSONObject>
            adapter.addAll(adapter.size(), list)
            if (isRoot)
            {
                if (adapter.size() == 0)
                {
                    contents.element.remove("nextPos")
                    contentsFragment.rowsAdapter.remove(row)
                }
            }
        } catch (e: Exception) {
            // On failure nextPos is dropped for root and non-root rows alike, and the row is
            // removed only if it holds no items.
            contents.element.remove("nextPos")
            if (adapter.size() == 0)
            {
                contentsFragment.rowsAdapter.remove(row)
            }
        }
        contents.element.put("isLoading", false)
    }
}
