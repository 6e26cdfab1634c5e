package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.SboxApplication
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

class ContentGridUpdater(
    private val url: Ref.ObjectRef<String>,
    private val owner: SubRowBrowseFragment.ContentGridFragment,
    private val item: Ref.ObjectRef<JSONObject>,
    private val isRoot: Boolean
) {
    suspend operator fun invoke() {
        val items = Ref.ObjectRef<ArrayList<JSONObject>>()
        items.element = ArrayList<JSONObject>()
        // Only omniiptv:// directories are fetched here
        if (url.element.startsWith("omniiptv://")) {
            coroutineScope {
                val request = async(Dispatchers.IO) {
                    NextPageLoader(url, item, items).invoke()
                }
                request.await()
            }
        }
        // Adding at adapter.size() keeps the cards already shown and puts the new page after them;
        // an empty result leaves the adapter untouched.
        if (items.element.size > 0) {
            owner.adapter.addAll(owner.adapter.size(), items.element)
        }
        item.element!!.put("isLoading", false)
        if (isRoot) {
            SboxApplication.mainActivity!!.setBusyVisible(false)
        }
    }

}
