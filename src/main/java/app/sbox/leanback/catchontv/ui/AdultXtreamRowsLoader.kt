/*
 * Polls on an IO coroutine until the adult xtream server's VOD-category and live loaders report
 * loaded. It then reads the cached live list, the VOD category list and one content file per
 * category from the files directory, trying gzip first and plain text second. From these it builds
 * folder JSON objects: a Categories folder, a Live folder when live items exist, and one folder
 * per non-empty category. Back in the calling coroutine, each folder with a non-empty list becomes
 * a CardListRow appended to the fragment's rows adapter, and then the busy indicator is hidden.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.SboxApplication
import app.util.collect.Gzip
import content.JsonBuilder
import content.JsonSortComparator
import content.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONArray
import org.json.JSONObject
import rows.CardListRow
import presenters.KeywordCardPresenter
import java.io.File
import java.util.Collections

// Builds the adult (19) live and VOD category rows from the cached JSON files of the adult
// xtream client and adds them to the fragment's rows adapter.
class AdultXtreamRowsLoader(
    private val presenterSelector: KeywordCardPresenter,
    private val fragment: RowBrowseFragment.ContentRowsFragment
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets the loader be called as a suspend function of a scope; the work runs in the load
     * extension so async can use that scope.
     */
    override suspend fun invoke(scope: CoroutineScope) = scope.load()

    suspend fun CoroutineScope.load() {
        val sections: ArrayList<JSONObject>
        try {
            val manager = ContentsManager.getInstance()
            // Throws if no client is registered under "adult" or it is not a ServerConfig; the
            // outer catch then hides the busy indicator and returns with no rows.
            val server = manager.xtreamClients["adult"] as ServerConfig

            val deferred = async(Dispatchers.IO) {
                val categories = ArrayList<JSONObject>()
                // Wait until both caches of the client are loaded.
                while (!server.vodCategoryLoader.loaded || !server.liveLoader.loaded) {
                    // Blocks this IO worker thread in 100 ms steps until both flags are true.
                    Thread.sleep(100)
                }

                val context = SboxApplication.appContext
                val liveFile = File(context.filesDir.absolutePath + "/19Live.json")
                val liveList = ArrayList<JSONObject>()
                try {
                    val liveRawBytes = liveFile.readBytes()
                    // Cached files may be compressed; otherwise they are read as plain UTF-8 text.
                    var liveRawStr: String? = null
                    try { liveRawStr = Gzip.decompress(liveRawBytes) } catch (e: Exception) {}
                    if (liveRawStr == null) {
                        try { liveRawStr = String(liveRawBytes) } catch (e: Exception) {}
                    }
                    // Any read, decode or parse failure leaves liveList with whatever items were
                    // added, possibly none; unparseable elements are skipped one by one.
                    if (liveRawStr != null) {
                        try {
                            val array = JSONArray(liveRawStr)
                            for (i in 0 until array.length()) {
                                try { liveList.add(array.getJSONObject(i)) } catch (e: Exception) {}
                            }
                        } catch (e: Exception) {}
                    }
                } catch (e: Exception) {}

                val cateList = ArrayList<JSONObject>()
                // The live entry is a grid-style folder placed first in the Categories list, ahead
                // of the VOD categories appended below.
                if (liveList.size > 0) {
                    val liveCat = JsonBuilder.of("type", "19Folder", "viewType", "grid")
                    liveCat.put("gridMaxCol", 6)
                    liveCat.put("isAdult", true)
                    liveCat.put("isItv", true)
                    liveCat.put("name", "Live")
                    liveCat.put("list", liveList)
                    cateList.add(liveCat)
                }

                val cateFile = File(context.filesDir.absolutePath + "/19VodCate.json")
                val cateJsonList = ArrayList<JSONObject>()
                try {
                    val raw = cateFile.readBytes()
                    var str: String? = null
                    try { str = Gzip.decompress(raw) } catch (e: Exception) {}
                    if (str == null) {
                        try { str = String(raw) } catch (e: Exception) {}
                    }
                    if (str != null) {
                        try {
                            val array = JSONArray(str)
                            val count = array.length()
                            for (i in 0 until count) {
                                try { cateJsonList.add(array.getJSONObject(i)) } catch (e: Exception) {}
                            }
                        } catch (e: Exception) {}
                    }
                } catch (e: Exception) {}
                // Appends after the optional live entry; these are the same JSONObject instances
                // given a "list" in the loop below, so the Categories folder's entries carry their
                // contents too.
                if (cateJsonList.size > 0) cateList.addAll(cateList.size, cateJsonList)

                // The Categories folder is always the first section; if both lists are empty, its
                // list is empty and no row is made for it.
                val top = JsonBuilder.of("type", "folder", "name", "Categories")
                top.put("list", cateList)
                categories.add(top)

                if (liveList.size > 0) {
                    val live = JsonBuilder.of("type", "folder", "name", "Live")
                    live.put("list", liveList)
                    categories.add(live)
                }

                // A VOD category becomes its own section only if its 19Vod_<id>.json file yields
                // at least one item; a missing name or id or an unreadable file skips it, though
                // it stays in the Categories folder.
                val categoryCount = cateJsonList.size
                for (i in 0 until categoryCount) {
                    val vodCate: JSONObject
                    val listCate: JSONObject
                    val contentRaw: ByteArray
                    try {
                        vodCate = cateJsonList[i]
                        listCate = JSONObject()
                        listCate.put("type", "folder")
                        listCate.put("name", vodCate.getString("name"))
                        val contentFile = File(context.filesDir.absolutePath + "/19Vod_" + vodCate.getString("id") + ".json")
                        contentRaw = contentFile.readBytes()
                    } catch (e: Exception) {
                        continue
                    }
                    var contentStr: String? = null
                    try { contentStr = Gzip.decompress(contentRaw) } catch (e: Exception) {}
                    if (contentStr == null) {
                        // Whether decompression throws or yields null, the bytes are retried as
                        // text; the category is skipped only if that also throws.
                        try { contentStr = String(contentRaw) } catch (e: Exception) { continue }
                    }
                    val catContentList = ArrayList<JSONObject>()
                    try {
                        val array = JSONArray(contentStr)
                        val count = array.length()
                        for (i in 0 until count) {
                            try { catContentList.add(array.getJSONObject(i)) } catch (e: Exception) {}
                        }
                    } catch (e: Exception) {
                        continue
                    }
                    if (catContentList.size == 0) continue
                    // A failing sort keeps the file's order rather than dropping the category.
                    try { Collections.sort(catContentList, JsonSortComparator.byNumLong) } catch (e: Exception) {}
                    try {
                        vodCate.put("list", catContentList)
                        listCate.put("list", catContentList)
                        categories.add(listCate)
                    } catch (e: Exception) {}
                }
                categories
            }
            // await rethrows any exception from the IO block, which lands in the catch that hides
            // the busy indicator and returns.
            sections = deferred.await()
        } catch (e: Exception) {
            SboxApplication.mainActivity!!.setBusyVisible(false)
            return
        }

        try {
            for (i in 0 until sections.size) {
                // Reads back the list stored by put and skips empty sections, so header ids follow
                // section indices and can have gaps; for example, if the Categories list is empty,
                // the first row gets id 1.
                val list = sections[i]["list"] as ArrayList<*>
                if (list.size == 0) continue
                val headerItem = HeaderItem(i.toLong(), sections[i].getString("name"))
                val listRowAdapter = ArrayObjectAdapter(presenterSelector)
                val listRow = CardListRow(headerItem, listRowAdapter, sections[i])
                // The row is added before its items; an exception in any section ends the loop,
                // keeping rows already added.
                fragment.rowsAdapter.add(fragment.rowsAdapter.size(), listRow)
                listRowAdapter.addAll(0, list)
            }
        } catch (e: Exception) {}
        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
