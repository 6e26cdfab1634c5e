/*
 * Fills one row with movies from the provider chosen by the row's xtKey, narrowed to a category
 * when the row names one. The row is removed when the result is empty or any step fails. The
 * filter name is built and the list loaded on the IO dispatcher, and the adapter is cleared and
 * refilled once that finishes.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.channels.ContentsManager
import content.MovieProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import rows.CardListRow

internal class VodCategoryRowLoader(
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
            // A null or non-MovieProvider entry makes this cast throw, which ends in the outer
            // catch.
            val client = ContentsManager.getInstance().xtreamClients[key] as MovieProvider
            val values = coroutineScope {
                async(Dispatchers.IO) {
                    val filter = try {
                        // groupPos indexes the provider's items. For example, groupPos 2 takes
                        // category_id from items[2] and builds the filter xtMovie_ followed by
                        // that id.
                        val category = rowItem.getInt("groupPos")
                        if (category != -1) {
                            "xtMovie_" + client.items[category].getString("category_id")
                        } else {
                            "xtMovie_latest"
                        }
                    } catch (_: Exception) {
                        "xtMovie_latest"
                    }
                    client.loadList(filter)
                }.await()
            }

            adapter.clear()
            if (values.size == 0) {
                // The row is removed but execution goes on, so the empty list is still added.
                fragment.rowsAdapter.remove(row)
            }
            adapter.addAll(0, values)
        } catch (_: Exception) {
            adapter.clear()
            fragment.rowsAdapter.remove(row)
        }
    }
}
