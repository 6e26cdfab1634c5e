package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import rows.CardListRow
import java.util.ArrayList

class UpdateContentsLoader internal constructor(
    private val scope: CoroutineScope,
    private var contents: Ref.ObjectRef<JSONObject>,
    private val nextPage: Ref.IntRef,
    private val isRoot: Boolean,
    private val adapter: Ref.ObjectRef<ArrayObjectAdapter>,
    private val contentsFragment: SubRowBrowseFragment.ContentRowsFragment,
    private val row: CardListRow,
    private val url: Ref.ObjectRef<String>,
) {

    suspend operator fun invoke() {
        // the loaders below fill this holder with the fetched items
        val list = Ref.ObjectRef<ArrayList<JSONObject>>()
        list.element = ArrayList()
        if (this.url.element.startsWith("omniiptv://"))
        {
            if (this.url.element.length == 0)
            {
                contents.element.put("isLoading", false)
                return
            }
            val job = scope.async(Dispatchers.IO) {
                RowNextPageLoader(contents = contents, url = url, array = list)()
            }
            job.await()
        }
        else
        {
            if (contents.element.has("cocoa"))
            {
                val cocoa: JSONObject = contents.element.getJSONObject("cocoa")
                var type = 0
                var method = ""
                // If "method" or "type" is missing, the values stay "" and 0.
                try { method = if (!cocoa.isNull("method")) cocoa.getString("method") else "" } catch (e: Exception) { /*ignore*/ }
                try { type = cocoa.getInt("type") } catch (e: Exception) { /*ignore*/ }
                val page = Ref.IntRef()
                // A root load takes its page from cocoa (0 if absent); a non-root load uses
                // nextPage instead.
                try { page.element = cocoa.getInt("page")
                } catch (e: Exception) { /*ignore*/ }
                if (!this.isRoot)
                {
                    page.element = this.nextPage.element
                }
                val job = scope.async(Dispatchers.IO) {
                    RowPageDataLoader(method = method, type = type, page = page, contents = contents, array = list)()
                }
                job.await()
            }
        }
        if (isRoot)
        {
            // This clears the adapter held in the adapter reference, while the items below are
            // added to row.adapter.
            adapter.element.clear()
        }
        if (list.element.size == 0)
        {
            if (isRoot)
            {
                contentsFragment.rowsAdapter.remove(row)
            }
        }
        else
        {
            val rowAdapter = row.adapter as ArrayObjectAdapter
            rowAdapter.addAll(rowAdapter.size(), list.element)
            // isLoading is cleared only when items were added; an empty result leaves it as it
            // was.
            contents.element.put("isLoading", false)
        }
    }
}
