/*
 * Appends a row of keyword cards built from the given list to the end of the fragment's rows
 * adapter; it changes UI adapters, so build must run on the main thread.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardListRow

/** Builds and inserts a Movie Recommendations card row on the main thread. */
internal class RecommendationRowBuilder(
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
    private val contents: JSONObject,
    private val list: ArrayList<JSONObject>
) {
    fun build() {
        val presenter = KeywordCardPresenter(SboxApplication.mainActivity!!, fragment)
        val cardAdapter = ArrayObjectAdapter(presenter)
        // The header id equals the current row count, which is also the index the row is added at.
        val headerItem = HeaderItem(fragment.rowsAdapter.size().toLong(), "Movie Recommendations")
        fragment.rowsAdapter.add(fragment.rowsAdapter.size(), CardListRow(headerItem, cardAdapter, contents))
        cardAdapter.addAll(0, list)
    }
}
