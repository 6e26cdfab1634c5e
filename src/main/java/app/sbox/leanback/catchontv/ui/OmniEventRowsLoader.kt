/*
 * Reads the fragment's "url" on an IO coroutine and asks EventGrouper to load events for it, then
 * turns each returned section into a row on the calling coroutine. A row's items come from
 * EventGrouper's groupMap rather than from the section, so loadEvents must have filled that map
 * first.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.EventGrouper
import app.sbox.leanback.catchontv.SboxApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import rows.CardListRow
import presenters.KeywordCardPresenter
import java.util.Locale

// Loads the event sections for the content's "url" off the main thread (IO), then adds one
// row per non-empty group to the fragment's rows adapter.
class OmniEventRowsLoader(
    private val presenterSelector: KeywordCardPresenter,
    private val fragment: RowBrowseFragment.ContentRowsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = scope.load()

    suspend fun CoroutineScope.load() {
        val sections = async(Dispatchers.IO) {
            // A missing, null or unreadable url becomes an empty string passed to loadEvents.
            var url = try {
                if (fragment.contents.isNull("url")) "" else fragment.contents.getString("url")
            } catch (e: Exception) { "" }
            EventGrouper.getInstance().loadEvents(url)
        }.await()

        for (i in 0 until sections.size) {
            try {
                val labelLow = sections[i].getString("label").lowercase(Locale.getDefault())
                // The groupMap key is the label lowercased in the default locale with spaces
                // removed, so "Live Now" becomes "livenow"; a missing key fails the cast and skips
                // that section only.
                val key = labelLow.replace(" ", "")
                val list = EventGrouper.getInstance().groupMap[key] as ArrayList<*>
                if (list.size == 0) continue

                val headerItem = HeaderItem(i.toLong(), sections[i].getString("label"))
                val listRowAdapter: ArrayObjectAdapter = ArrayObjectAdapter(presenterSelector)
                val listRow = CardListRow(headerItem, listRowAdapter, sections[i])
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)
                listRowAdapter.addAll(0, list)
            } catch (e: Exception) {}
        }
        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
