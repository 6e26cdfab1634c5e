package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.EventCatalog
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import rows.CardListRow
import presenters.KeywordCardPresenter
import java.util.Date

// Builds the event sections off the main thread, then adds one row per section to the
// fragment's rows adapter, showing only events that have not ended yet.
class CocoaHotEventRowsLoader(
    private val presenterSelector: KeywordCardPresenter,
    private val fragment: RowBrowseFragment.ContentRowsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = scope.load()

    /**
     * Each section is handled in its own try, so one bad section never stops the others.
     */
    suspend fun CoroutineScope.load() {
        val sections = async(Dispatchers.IO) {
            EventCatalog.getInstance().buildSections()
        }.await()

        try {
            val nowMs = Date().time
            for (i in 0 until sections.size) {
                try {
                    val list = sections[i]["list"] as ArrayList<JSONObject>

                    val headerItem = HeaderItem(i.toLong(), sections[i].getString("name"))
                    val listRowAdapter: ArrayObjectAdapter = ArrayObjectAdapter(presenterSelector)
                    val listRow = CardListRow(headerItem, listRowAdapter, sections[i])
                    // The row is added before filtering and is taken out again if nothing remains.
                    // This keeps the header index equal to the section's position.
                    fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)

                    // Hide events whose game time has fully ended (endUtcMs); events with no parsed
                    // time are kept.
                    val filtered = ArrayList<JSONObject>()
                    for (k in 0 until list.size) {
                        // A missing or non-numeric endUtcMs throws and is caught, so the event is
                        // kept. An event whose end time equals now counts as ended.
                        try { if (list[k].getLong("endUtcMs") <= nowMs) continue } catch (e: Exception) {}
                        filtered.add(list[k])
                    }
                    if (filtered.size == 0) {
                        // No upcoming events for this section: remove the row instead of showing it empty.
                        fragment.rowsAdapter.remove(listRow)
                        continue
                    }
                    listRowAdapter.addAll(0, filtered)
                } catch (e: Exception) {}
            }
        } catch (e: Exception) {}
        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
