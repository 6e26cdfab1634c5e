/*
 * Fills one browse row with catalog events that have not ended yet, or removes the row from the
 * fragment when none remain. The catalog is rebuilt and read on the IO dispatcher, then the
 * filtering and adapter updates run once that work has finished.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import app.channels.EventCatalog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject
import rows.CardListRow
import java.util.ArrayList
import java.util.Date

internal class ExpiredFilterRowLoader(
    private val adapter: ArrayObjectAdapter,
    private val fragment: RowBrowseFragment.ContentRowsFragment,
    private val row: CardListRow,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()
    suspend fun load() {
        val list = coroutineScope {
            async(Dispatchers.IO) {
                // buildSections runs before events is read, and both run on the IO thread pool.
                EventCatalog.getInstance().buildSections()
                EventCatalog.getInstance().events
            }.await()
        }

        // The adapter is cleared even when the row is removed below.
        adapter.clear()
        val nowMs = Date().time
        // Keep events that have not ended yet; entries without a readable end time are kept as well
        val filtered = ArrayList<JSONObject>()
        for (index in list.indices) {
            try {
                val event = list[index]
                // Example: with nowMs 2000, an event ending at 1000 is dropped, and so is one
                // ending at exactly 2000, because the test is strictly greater.
                if (event.getLong("endUtcMs") > nowMs) {
                    filtered.add(event)
                }
            } catch (_: Exception) {
                filtered.add(list[index])
            }
        }
        // With nothing left, the row is taken out of the fragment's rows adapter rather than shown
        // empty.
        if (filtered.size == 0) {
            fragment.rowsAdapter.remove(row)
        } else {
            adapter.addAll(0, filtered)
        }
    }
}
