/*
 * Builds the detail screen's rows for one content item: it fetches the item's directory JSON off
 * the main thread, then branches on its "type". A series gets one card row per season, sorted by
 * season number. Each row is filled from an inline "episodes" array or from a paged "pageEpInfo"
 * list, whose later pages a launched loop fetches in turn. Any other type is a single item: the
 * detail view shows the fragment's own contents, and an action row gets one play action per "urls"
 * entry plus a close action. Exceptions are swallowed at each level, so the busy indicator is
 * still hidden and focus requested at the end.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import presenters.KeywordCardPresenter
import rows.CardListRow
import content.ItemComparator
import content.JsonSortComparator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The paging loop is launched in the receiver scope, so cancelling that scope stops further page
 * loads.
 */
suspend fun CoroutineScope.createDynamicRows(fragment: ContentsDetailFragment.ContentRowsFragment){
    // Created before the fetch so that the single-item branch can dereference actionAdapter with
    // !! later.
    fragment.actionAdapter =
        ArrayObjectAdapter(
            KeywordCardPresenter(
                SboxApplication.mainActivity!!,
                fragment
            )
        )
    // Any fetch failure yields an empty JSONObject; getString("type") then throws and the outer
    // catch skips all row building.
    val directory = async(Dispatchers.Default){
        try {
            ContentsManager.getInstance().fetchDirectory(
                fragment.contents.getString("url")
            )
        }catch (e:Exception){
            JSONObject()
        }
    }.await()
    try {
        var mediaInfo = JSONObject()
        try {
            // Stays empty when the directory has no "mediaInfo"; episodes receive it only when it
            // is non-empty.
            mediaInfo = directory.getJSONObject("mediaInfo")
        }catch (e:Exception){ }
        // Comparison is case-insensitive, so "Series" or "SERIES" both take the series branch.
        val type = directory.getString("type").lowercase()
        if(type == "series"){
            val seasons = ArrayList<JSONObject>().apply{
                val seasonArray = directory.getJSONArray("seasons")
                for(i in 0 until seasonArray.length()){
                    add(seasonArray.getJSONObject(i))
                }
            }
            seasons.sortWith(JsonSortComparator.bySeasonNum)
            for(i in 0 until seasons.size){
                // Falls back label, then title, then name; a missing or null key gives "", which
                // ifEmpty passes on, so a season with none of them gets an empty header.
                val name = try{
                    if(!seasons[i].isNull("label")){
                        seasons[i].getString("label")
                    }else{""}
                }catch (e:Exception){ "" }.ifEmpty{
                    try{
                        if(!seasons[i].isNull("title")){
                            seasons[i].getString("title")
                        }else{""}
                    }catch (e:Exception){ "" }
                }.ifEmpty{
                    try{
                        if(!seasons[i].isNull("name")){
                            seasons[i].getString("name")
                        }else{""}
                    }catch (e:Exception){ "" }
                }

                val cardAdapter = ArrayObjectAdapter(KeywordCardPresenter(SboxApplication.mainActivity!!,fragment))
                // The header id is the row count before insertion, so if two rows already exist
                // this season gets id 2 and index 2.
                val listRow = CardListRow(
                    HeaderItem(fragment.rowsAdapter.size().toLong(), name),
                    cardAdapter,
                    fragment.contents
                )
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)

                // A season with neither "episodes" nor "pageEpInfo" keeps its row with no cards.
                if(seasons[i].has("episodes")){
                    try {
                        val episodes =seasons[i].getJSONArray("episodes")
                        val eps = ArrayList<JSONObject>().apply{
                            for(i in 0 until episodes.length()){
                                val ep = episodes.getJSONObject(i)
                                if(!ep.has("thumb")){
                                    // putOpt stores nothing when the parent has no thumb, so the
                                    // episode is left without one.
                                    ep.putOpt("thumb",fragment.contents.opt("thumb"))
                                }
                                if(mediaInfo.length()>0){
                                    // Every episode shares the same mediaInfo object by reference.
                                    ep.put("mediaInfo",mediaInfo)
                                }
                                add(ep)
                            }
                        }
                        eps.sortWith(ItemComparator.byNumAscending)
                        if(eps.size>0){
                            try {
                                // Sets mediaInfo even when it is empty. This runs once per season
                                // with episodes, so the detail view ends on the first sorted
                                // episode of the last such season.
                                eps[0].put("mediaInfo",mediaInfo)
                                fragment.owner.detailView.setContents(eps[0],true)
                            }catch (e:Exception){ }
                            // Cards are added only after sorting, unlike the paged branch, which
                            // keeps server order.
                            cardAdapter.addAll(0,eps)
                        }
                    }catch(e:Exception){ }
                }else if(seasons[i].has("pageEpInfo")){
                    try{
                        val episodes =seasons[i].getJSONObject("pageEpInfo")

                        val items = episodes.getJSONArray("list")
                        for(i in 0 until items.length()){
                            val ep = items.getJSONObject(i)
                            if(!ep.has("thumb")){
                                ep.putOpt("thumb",fragment.contents.opt("thumb"))
                            }
                            if(mediaInfo.length()>0){
                                ep.put("mediaInfo",mediaInfo)
                            }
                            cardAdapter.add(cardAdapter.size(),ep)
                        }
                        // Load the remaining pages one after another
                        launch(Dispatchers.Main) {
                            try {
                                // An empty string means no further page; a missing or null
                                // "nextPage" gives "".
                                var nextPage = try{
                                    if(!episodes.isNull("nextPage")){
                                        episodes.getString("nextPage")
                                    }else{""}
                                }catch (e:Exception){""}
                                // Ends on cancellation, when a page has no nextPage, or when a
                                // page fails to parse.
                                while(isActive && nextPage.isNotEmpty()){
                                    // A failed fetch gives an empty JSONObject, whose
                                    // getJSONArray("list") throws below and sets nextPage to "",
                                    // ending the loop.
                                    var nextPageData = async(Dispatchers.Default) {
                                        try {
                                            ContentsManager.getInstance().fetchDirectory(nextPage)
                                        }catch(e:Exception){
                                            JSONObject()
                                        }
                                    }.await()
                                    // A suspension point where cancellation can take effect before
                                    // the fetched page is appended.
                                    delay(1L)
                                    if(!isActive) break
                                    try{
                                        val items = nextPageData.getJSONArray("list")
                                        for(i in 0 until items.length()){
                                            val ep = items.getJSONObject(i)
                                            if(!ep.has("thumb")){
                                                ep.putOpt("thumb",fragment.contents.opt("thumb"))
                                            }
                                            if(mediaInfo.length()>0){
                                                ep.put("mediaInfo",mediaInfo)
                                            }
                                            // Appends to the same adapter that holds the first
                                            // page, so cards arrive in page order.
                                            cardAdapter.add(cardAdapter.size(),ep)
                                        }
                                        nextPage = try{
                                            if(!nextPageData.isNull("nextPage")){
                                                nextPageData.getString("nextPage")
                                            }else{""}
                                        }catch (e:Exception){""}
                                    }catch(e:Exception){
                                        nextPage = ""
                                    }
                                }
                            }catch(e:Exception){

                            }
                        }
                    }catch(e:Exception){ }
                }
            }

        }else{
            //Single
            fragment.contents.put("mediaInfo",mediaInfo)
            // The single item's contents carry mediaInfo, possibly empty, before being shown.
            fragment.owner.detailView.setContents(fragment.contents,true)
            val item = fragment.contents
            // Same label, title, name fallback as season names; this title is copied into each url
            // entry below.
            val title = try{
                if(!item.isNull("label")){
                    item.getString("label")
                }else{""}
            }catch (e:Exception){ "" }.ifEmpty{
                try{
                    if(!item.isNull("title")){
                        item.getString("title")
                    }else{""}
                }catch (e:Exception){ "" }
            }.ifEmpty{
                try{
                    if(!item.isNull("name")){
                        item.getString("name")
                    }else{""}
                }catch (e:Exception){ "" }
            }

            try{
                val urls = directory.getJSONArray("urls")
                val actions = ArrayList<JSONObject>().apply{
                    for(i in 0 until urls.length()){
                        val entry = urls.getJSONObject(i)
                        // Adds the watch_now string as a final fallback, so every play action has
                        // a visible name.
                        val label = try {
                            if(!entry.isNull("label")){
                                entry.getString("label")
                            }else{""}
                        }catch (e:Exception){ "" }.ifEmpty{
                            try {
                                if(!entry.isNull("title")){
                                    entry.getString("title")
                                }else{""}
                            }catch (e:Exception){ "" }
                        }.ifEmpty{
                            try {
                                if(!entry.isNull("name")){
                                    entry.getString("name")
                                }else{""}
                            }catch (e:Exception){ "" }
                        }.ifEmpty{
                            SboxApplication.appContext.getString(R.string.watch_now)
                        }

                        // Overwrites the entry's own label after it was read, so only the action
                        // name keeps the entry's label.
                        entry.put("label",title)
                        // Parsing the serialized contents gives a separate copy, so setting "url"
                        // here leaves fragment.contents unchanged.
                        val playContents = JSONObject(fragment.contents.toString()).apply{
                            put("url",try {
                                if(!entry.isNull("url")){
                                    entry.getString("url")
                                }else{""}
                            }catch (e:Exception){ "" })
                        }

                        val detailAction = JSONObject().apply{
                            put("type","action")
                            // Every play action uses id 1; the close action below uses id 4.
                            put("id",1L)
                            put("name",label)
                            put("resId",R.drawable.ic_baseline_play_arrow_w)
                            put("contents",playContents)
                        }
                        add(detailAction)
                    }
                }
                // Play actions go first and close is appended last; with two urls the adapter
                // holds play, play, close.
                fragment.actionAdapter!!.addAll(0,actions)
                val detailAction = JSONObject().apply{
                    put("type","action")
                    put("id",4L)
                    put("name",fragment.getString(R.string.close))
                    put("resId",R.drawable.ic_baseline_close_w)
                }
                fragment.actionAdapter!!.add(fragment.actionAdapter!!.size(),detailAction)

                // Fixed header id 2000 with no title; the close action, not the contents, is
                // passed as the row's third argument.
                val listRow = CardListRow(
                    HeaderItem(2000L, null),
                    fragment.actionAdapter!!,
                    detailAction
                )
                // If "urls" is missing, getJSONArray throws first, so neither the close action nor
                // this row is added.
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)
            }catch (e:Exception){

            }
        }
    }catch(e:Exception){

    }
    // Runs once both branches finish, while any paging loop may still be adding cards.
    SboxApplication.mainActivity!!.setBusyVisible(false)
    fragment.verticalGridView.requestFocus()
}
