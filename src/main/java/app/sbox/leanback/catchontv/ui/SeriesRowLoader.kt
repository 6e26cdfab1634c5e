/*
 * Fills one row with the latest series from the provider chosen by the row's xtKey, or removes the
 * row when the list is empty or any step fails. The key lookup and cast run in the caller's
 * context, the list loads on the IO dispatcher, and the adapter updates follow.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.channels.ContentsManager
import content.SeriesProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import rows.CardListRow

internal class SeriesRowLoader(
    private val rowItem: JSONObject,
    private val adapter: ArrayObjectAdapter,
    private val fragment: RowBrowseFragment.ContentRowsFragment,
    private val row: CardListRow,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()
    suspend fun load() {
        try {
            val key = try {
                if (rowItem.isNull("xtKey")) "" else rowItem.getString("xtKey")
            } catch (_: Exception) {
                ""
            }
            // A missing key gives null, and the cast then throws, as it does for a client that is
            // not a SeriesProvider, so control goes to the outer catch.
            val client = ContentsManager.getInstance().xtreamClients[key] as SeriesProvider
            val values = coroutineScope {
                async(Dispatchers.IO) {
                    client.loadList("xtSeries_latest")
                }.await()
            }

            adapter.clear()
            if (values.size == 0) {
                // Removing the row does not return early, so addAll still runs with the empty
                // list.
                fragment.rowsAdapter.remove(row)
            }
            adapter.addAll(0, values)
        } catch (_: Exception) {
            // Any failure, including one thrown while loading and rethrown by await, clears the
            // adapter and drops the row.
            adapter.clear()
            fragment.rowsAdapter.remove(row)
        }
    }
}
