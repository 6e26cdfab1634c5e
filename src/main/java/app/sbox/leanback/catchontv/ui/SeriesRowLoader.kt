package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.b
import app.channels.ContentsManager
import content.SeriesProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import rows.CardListRow

internal class SeriesRowLoader(
    private val obj: JSONObject,
    private val adapter: b,
    private val fragment: RowBrowseFragment.ContentRowsFragment,
    private val row: CardListRow,
) {
    suspend fun load() {
        try {
            val key = try {
                if (obj.isNull("xtKey")) "" else obj.getString("xtKey")
            } catch (_: Exception) {
                ""
            }
            // A key with no client, or a client of another type, makes this cast throw, and the
            // outer catch then removes the row.
            val client = ContentsManager.getInstance().xtreamClients[key] as SeriesProvider
            val values = coroutineScope {
                async(Dispatchers.IO) {
                    // Series rows always show the latest list, and no category position is read.
                    client.loadList("xtSeries_latest")
                }.await()
            }

            adapter.g()
            if (values.size == 0) {
                fragment.rowsAdapter.i(row)
            }
            adapter.f(0, values)
        } catch (_: Exception) {
            adapter.g()
            fragment.rowsAdapter.i(row)
        }
    }
}
