/*
 * Appends fetched cards to the end of a row's adapter and, when the row is still empty afterwards,
 * clears its nextPos key as well as removing it.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import org.json.JSONObject
import rows.CardListRow

fun  appendRowItems(adapter: ArrayObjectAdapter, arrayOfItems: ArrayList<JSONObject>, row: JSONObject,  contentRow: RowBrowseFragment.ContentRowsFragment,  cardRow: CardListRow) {
    adapter.addAll(adapter.size(), arrayOfItems)
    // a row that stays empty after loading is dropped
    if (adapter.size() == 0) {
        row.remove("nextPos")
        contentRow.rowsAdapter.remove(cardRow)
    }
}
