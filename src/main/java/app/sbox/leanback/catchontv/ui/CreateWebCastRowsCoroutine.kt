/*
 * Loads channels for every provider off the main thread, then builds a "Service" row with one
 * folder card per provider that has folders. After it comes one row per such provider, listing
 * that provider's folders. Header ids are 0 for the service row and index+1 for each provider row.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.SboxApplication
import j2.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import q2.Plugin
import rows.CardListRow
import presenters.KeywordCardPresenter

class CreateWebCastRowsCoroutine(
    private val presenterSelector: KeywordCardPresenter,
    private val owner: RowBrowseFragment.ContentRowsFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val manager = ContentsManager.getInstance()
        val plugins: ArrayList<Plugin> = manager.providers

        // Awaited, so folders are read only after every plugin's loadChannels has returned.
        scope.async(Dispatchers.IO) {
            LoadPluginsCoroutine(plugins).run()
        }.await()

        // the first row of the main row
        val mainHeaderItem = HeaderItem(0L, "Service")
        val mainRowAdapter = ArrayObjectAdapter(presenterSelector)
        val mainRow = CardListRow(mainHeaderItem, mainRowAdapter, JSONObject())

        val rowsAdapter = owner.rowsAdapter
        rowsAdapter.add(rowsAdapter.size(), mainRow)

        for (i in 0 until plugins.size) {
            val plugin = plugins[i]
            // Providers without folders get neither a card nor a row.
            if (plugin.folders.size == 0) continue

            // The card is a folder entry tagged with the provider's name and icon.
            val pluginObj = JsonUtils.singleJson("type", "folder")
            // this is the source specific information
            pluginObj.put("title", plugin.getName())
            pluginObj.put("iconResId", plugin.getIconResId())
            pluginObj.put("plugin", plugin.getName())

            mainRowAdapter.add(mainRowAdapter.size(), pluginObj)

            // i + 1.toLong() widens to a Long equal to i+1, so the provider at index 2 gets id 3,
            // and skipped providers leave gaps in the ids.
            val headerItem = HeaderItem(i + 1.toLong(), plugin.getName())
            val listRowAdapter = ArrayObjectAdapter(presenterSelector)
            val listRow =
                CardListRow(headerItem, listRowAdapter, JSONObject())
            rowsAdapter.add(rowsAdapter.size(), listRow)

            // add the items to listRowAdapter
            listRowAdapter.addAll(0, plugin.folders)
        }

        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
