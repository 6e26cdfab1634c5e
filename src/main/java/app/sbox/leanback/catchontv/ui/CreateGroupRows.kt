/*
 * Builds one browse row for each usable group and adds each header and card row to the fragment's
 * rows adapter in group order before any items arrive. Groups with a preloaded list are filled at
 * once. The others hand their row to loadGroupRow on the IO dispatcher, and that function later
 * appends items on the main thread through appendRowItems. A failure inside a group skips that
 * group and does not stop the loop.
 */
package app.sbox.leanback.catchontv.ui

import addons.AddonClient
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import app.channels.ContentsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardListRow

suspend fun CoroutineScope.createGroupRows(groups: ArrayList<JSONObject>, presenterSelector: KeywordCardPresenter, contentRows: RowBrowseFragment.ContentRowsFragment) {
    var groupsSize = groups.size
    for (i in 0 until groupsSize) {
        var group: JSONObject
        try { group = groups[i] } catch (e: Exception) { continue }
        var isAdult = try { group.getBoolean("isAdult") } catch (e: Exception) { false }
        var header: HeaderItem
        var rowAdapter: ArrayObjectAdapter
        var row: CardListRow
        try {
            // Adult groups are skipped until the contents manager reports it is loaded; a missing
            // or unreadable isAdult flag counts as false.
            if (isAdult && !ContentsManager.getInstance().isLoaded)
                continue
            // The header id is the group's index in the list, so ids stay unique even when earlier
            // groups were skipped.
            header = HeaderItem(i.toLong(), group.getString("name"))
            rowAdapter = ArrayObjectAdapter(presenterSelector)
            row = CardListRow(header, rowAdapter, group)
            contentRows.rowsAdapter.add(contentRows.rowsAdapter.size(), row)
        } catch (e: Exception) { continue }
        var arrayOfItems: ArrayList<JSONObject>
        try { arrayOfItems = group.get("list") as ArrayList<JSONObject> } catch (e: Exception) { arrayOfItems = ArrayList<JSONObject>() }
        try {
            if (arrayOfItems.isNotEmpty()) {
                rowAdapter.addAll(0, arrayOfItems)
            } else {
                // rows without preloaded items are filled by their addon
                var addon = group.get("addon") as AddonClient
                // Started on the fragment's ioDispatcher, so the loop does not wait for each fetch.
                launch(contentRows.ioDispatcher) {
                    loadGroupRow(addon, group, rowAdapter, contentRows, row)
                }
            }
        } catch (e: Exception) { }
    }
    // Focus moves to the grid and the main menu hides only when at least one row was added.
    if (contentRows.rowsAdapter.size() > 0) {
        try {
            contentRows.verticalGridView.requestFocus()
            SboxApplication.mainActivity!!.mainFragment!!.hideMainMenu()
        } catch (e: Exception) { }
    }
}
