/*
 * Builds the browse rows for one Xtream VOD client. Category cards are loaded on the IO
 * dispatcher, then each non-empty category becomes a CardListRow appended to the owner's rows
 * adapter, and a history row may be inserted at index 1. An exception stops the remaining rows
 * without any report, but the busy indicator is hidden afterwards whether or not building failed.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import content.MovieProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardListRow

class CreateXtreamVodRowsCoroutine(private val key: String, private val presenterSelector: KeywordCardPresenter, private val owner: RowBrowseFragment.ContentRowsFragment) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val manager = ContentsManager.getInstance()
            // The client stored under key must be a MovieProvider; otherwise the cast throws and
            // no rows are built.
            val client = manager.xtreamClients[key] as MovieProvider
            val categoryCards = scope.async(context = Dispatchers.IO, block = XtreamVodCategoriesLoader(client)).await()
            for (i in 0 until categoryCards.size) {
                val channelCards = categoryCards[i].get("list") as ArrayList<JSONObject>
                // Empty categories are skipped, but header ids still use the category index i, so
                // ids can have gaps.
                if (channelCards.size == 0) continue
                val title = categoryCards[i].getString("name")

                val categoryHeader = HeaderItem(i.toLong(), title)
                val listRowAdapter = ArrayObjectAdapter(presenterSelector)
                val row = CardListRow(categoryHeader, listRowAdapter, categoryCards[i])
                try {
                    val id = categoryCards[i].getString("id")
                    // A category whose id is *fav is remembered as the favorites row; a category
                    // without an id is just not checked.
                    if (id == "*fav") owner.favoritesFolderRow = row
                } catch (_: Exception) {
                }
                owner.rowsAdapter.add(owner.rowsAdapter.size(), row)

                listRowAdapter.addAll(0, channelCards)
            }
            if (owner.rowsAdapter.size() > 0) {
                // History is inserted only when manager.isExiting is true and the client has
                // history entries.
                val lastPlayed = manager.isExiting
                // History row goes right after the first category row
                if (lastPlayed && client.history.size > 0) {
                    val historyHeader = HeaderItem(0, owner.owner.requireActivity().resources.getString(
                        R.string.history))
                    val historyAdapter = ArrayObjectAdapter(presenterSelector)
                    owner.historyRow = CardListRow(historyHeader, historyAdapter, JSONObject())
                    owner.rowsAdapter.add(1, owner.historyRow)
                    historyAdapter.addAll(0, client.history)
                }
                // Focus moves to the grid and the main menu hides only when at least one row
                // exists.
                owner.verticalGridView.requestFocus()
                SboxApplication.mainActivity!!.mainFragment!!.hideMainMenu()
            }
        } catch (_: Exception) {
        }
        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
