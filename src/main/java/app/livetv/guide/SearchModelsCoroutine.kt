/*
 * Builds one search-result row per configured search source and fills each row in the background.
 * run walks ContentsManager's searchSources and picks a branch from the source's "type", an
 * "addon" entry or an "xtKey". For a matching source it first adds an empty CardListRow to the
 * fragment's rowAdapter on the main dispatcher. A second coroutine in parentScope gathers the
 * results and checks isActive, then goes back to the main dispatcher to insert them or drop the
 * row. Rows therefore show up before their results and are filled or removed as each source
 * finishes.
 */
package app.livetv.guide

import addons.AddonClient
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ChannelList
import app.channels.ContentsManager
import content.RecentHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import presenters.KeywordCardPresenter
import rows.CardListRow
import j2.JsonUtils

/**
 * Holds the fragment whose rowAdapter receives the rows and the keyword that every source is
 * searched with.
 */
class SearchModelsCoroutine(private val fragment: SearchFragment, private val searchKeyword: String) {

    /**
     * run only launches work into parentScope and does not wait for it, so cancelling parentScope
     * stops pending fills at their isActive checks.
     */
    suspend fun run(parentScope: CoroutineScope) {
        var searchSources : MutableList<JSONObject> = ContentsManager.getInstance().searchSources
        for (model in searchSources) {
            // Each field read falls back to the empty string when the key is absent, null or
            // unreadable, so a malformed source still reaches the branch checks.
            var type = try { if (model.isNull("type")) { "" } else { model.getString("type") } } catch (e: Exception) { "" }
            var xtKey = try { if (model.isNull("xtKey")) { "" } else { model.getString("xtKey") } } catch (e: Exception) { "" }
            var title = try { if (model.isNull("name")) { "" } else { model.getString("name") } } catch (e: Exception) { "" }
            // Fall back to "title" when the source has no "name"
            title = if (title.isEmpty()) { try { if (model.isNull("title")) "" else model.getString("title") } catch (e: Exception) { "" } } else { title }
            var hasXtKey = xtKey.isNotEmpty()
            // The try guards only building and launching for this source; a failure skips that
            // source and the loop goes on.
            try {
                // "itv" matches case-insensitively and takes precedence over an addon or xtKey in
                // the same source.
                if (type.equals("itv", true)) {
                    var rowHeader = HeaderItem(fragment.rowAdapter!!.size().toLong(), title)
                    var rowListAdapter = ArrayObjectAdapter(KeywordCardPresenter(fragment.requireActivity(), null))
                    var row = CardListRow(rowHeader, rowListAdapter, model)
                    parentScope.launch(Dispatchers.Main) {
                        fragment.rowAdapter!!.add(row)
                    }
                    parentScope.launch {
                        var hits = ArrayList<JSONObject>()
                        var channels = ChannelList.getInstance().channels
                        var channelCount = channels.size
                        for (i in 0 until channelCount) {
                            var channel = channels[i]
                            var label = try {
                                if (channel.isNull("label")) "" else channel.getString("label")
                            } catch (e: Exception) {
                                ""
                            }
                            // Matching is a case-insensitive substring test, so "news" hits "BBC
                            // News HD"; an empty keyword matches every channel.
                            if (label.indexOf(searchKeyword, 0, true) != -1) {
                                hits.add(channel)
                            }
                        }
                        // The check comes after the scan, so a cancelled search never touches the
                        // UI.
                        if (!isActive) {
                            return@launch
                        }
                        launch(Dispatchers.Main) {
                            // Hits go in at index 0 of the row's own adapter, and a row with no
                            // hits is removed, so only sources with matches stay visible.
                            if (hits.size > 0) { rowListAdapter.addAll(0, hits) } else { fragment.rowAdapter!!.remove(row) }
                        }
                    }
                } else if (model.has("addon")) {
                    var addon : AddonClient = model.get("addon") as AddonClient
                    // The copy is rebuilt from JSON text, so the addon object is put back
                    // explicitly; nextPage is later written into this copy, not into the shared
                    // source.
                    var newModel = JSONObject(model.toString())
                    newModel.put("title", title)
                    newModel.put("addon", model.get("addon"))
                    var rowHeader = HeaderItem(fragment.rowAdapter!!.size().toLong(), title)
                    var rowListAdapter = ArrayObjectAdapter(KeywordCardPresenter(fragment.requireActivity(), null))
                    var row = CardListRow(rowHeader, rowListAdapter, newModel)
                    parentScope.launch(Dispatchers.Main) {
                        fragment.rowAdapter!!.add(row)
                    }
                    parentScope.launch {
                        // The request carries type "search" and the keyword as "query".
                        var params = JsonUtils.singleJson("type", "search")
                        params.put("query", searchKeyword)
                        // A failed request or a reply without a list counts as no result.
                        var result = try { addon.request(params) } catch (e: Exception) { JSONObject() }
                        if (!isActive) { return@launch }
                        // A missing nextPage is ignored; when present it travels with the row's
                        // model.
                        try { newModel.put("nextPage", result.getJSONObject("nextPage")) } catch (e: Exception) { }
                        // A "list" that is not an ArrayList is treated as empty.
                        var list : ArrayList<JSONObject> = result.opt("list") as? ArrayList<JSONObject> ?: ArrayList()
                        // An empty addon result removes its row, as the other sources' do.
                        launch(Dispatchers.Main) {
                            if (list.size > 0) { rowListAdapter.addAll(0, list) } else { fragment.rowAdapter!!.remove(row) }
                        }
                    }
                } else if (hasXtKey) {
                    var rowHeader = HeaderItem(fragment.rowAdapter!!.size().toLong(), title)
                    var rowListAdapter = ArrayObjectAdapter(KeywordCardPresenter(fragment.requireActivity(), null))
                    var row = CardListRow(rowHeader, rowListAdapter, model)
                    parentScope.launch(Dispatchers.Main) {
                        fragment.rowAdapter!!.add(row)
                    }
                    parentScope.launch {
                        // The xtKey selects a client from xtreamClients, and its search runs
                        // inside this background coroutine.
                        var xtClient = ContentsManager.getInstance().xtreamClients[xtKey] as RecentHistory
                        var list : MutableList<JSONObject> = xtClient.search(searchKeyword)
                        if (!isActive) { return@launch }
                        launch(Dispatchers.Main) {
                            if (list.size > 0) { rowListAdapter.addAll(0, list) } else { fragment.rowAdapter!!.remove(row) }
                        }
                    }
                }
            } catch (e: Exception) {

            }
        }
    }

}
