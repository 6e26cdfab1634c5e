/*
 * Loads events for one home row from the url in its JSON description, then replaces the row
 * adapter's contents with them. Loading runs on the IO dispatcher. The adapter is refilled from
 * the grouper's eventList, not from the value loadEvents returns.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.channels.EventGrouper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

internal class HomeRowsLoader(
    private val adapter: ArrayObjectAdapter,
    private val rowItem: JSONObject,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()
    suspend fun load() {
        val list = coroutineScope {
            async(Dispatchers.IO) {
                val url = try {
                    // A missing, null or unreadable url becomes an empty string, and that is still
                    // passed to loadEvents.
                    if (rowItem.isNull("url")) "" else rowItem.getString("url")
                } catch (_: Exception) {
                    ""
                }
                EventGrouper.getInstance().loadEvents(url)
            }.await()
        }
        adapter.clear()
        adapter.addAll(0, EventGrouper.getInstance().eventList)
    }
}
