/*
 * Builds the Series browse page. On an IO coroutine it waits for the provider's loader, then reads
 * the cached category list and each category's series file from app storage into row descriptors,
 * which are JSONObjects whose "list" holds item JSONObjects. Back on the caller's context, each
 * non-empty descriptor becomes a CardListRow in the owner's rowsAdapter, and focus moves to the
 * grid. Read and parse errors are swallowed so that a bad file only drops its own row.
 */
package app.sbox.leanback.catchontv.ui

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import app.sbox.leanback.catchontv.SboxApplication
import app.channels.ContentsManager
import content.ItemComparator
import content.JsonBuilder
import content.SeriesProvider
import j2.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import presenters.KeywordCardPresenter
import rows.CardListRow
import app.util.collect.Gzip
import java.io.File
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Series / Media browse page data-load - reads the categories + the favorites
 * + the per-category series json off storage and turns them into the page's media rows.
 * Best-effort, always clears the busy spinner.
 */
internal class XtreamSeriesRowsLoader(
    private val key: String,
    private val presenterSelector: KeywordCardPresenter,
    private val owner: RowBrowseFragment.ContentRowsFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val xtClient: SeriesProvider = try {
            // A missing key or a client that is not a SeriesProvider makes this cast throw, so the
            // page stops here with the spinner hidden and no rows.
            ContentsManager.getInstance().xtreamClients[key] as SeriesProvider
        } catch (e: Exception) {
            SboxApplication.mainActivity!!.setBusyVisible(false)
            return
        }
        try {
            val xtRows = scope.async(Dispatchers.IO) {
                // Blocks this IO-pool thread, polling every 100 ms until the loader reports
                // loaded, with no timeout.
                while (!xtClient.loader.loaded) Thread.sleep(100)
                val result = ArrayList<JSONObject>()
                val context = SboxApplication.appContext
                val homePath = context.filesDir.absolutePath
                val fullPath = when {
                    xtClient.subDir.isNotEmpty() ->  "$homePath/${xtClient.subDir}"
                    else -> homePath
                }
                var readData: ByteArray?
                val cateFile = File("$fullPath/xtSeriesCate.json")
                val cates = ArrayList<JSONObject>()
                // The favorites folder goes first in cates, so it leads the Categories grid.
                if (xtClient.favorites.size > 0) {
                    val json = JsonBuilder.of("type", "xtFolder", "viewType", "grid")
                    json.put("mType", "series")
                    json.put("xtKey", xtClient.subDir)
                    json.put("name", SboxApplication.appContext.resources.getString(app.sbox.leanback.catchontv.R.string.fav))
                    json.put("id", "*fav")
                    json.put("list", xtClient.favorites)
                    cates.add(json)
                }
                val temp = ArrayList<JSONObject>()
                // A missing or unreadable file leaves readData null. The readData!! below then
                // throws into the empty catch, and temp stays empty.
                try {
                    readData = cateFile.readBytes()
                } catch (e: Exception) {
                    readData = null
                }
                try {
                    var unzip: String
                    // Gzip is tried first; if it throws, the same bytes are taken as plain text.
                    try { unzip = Gzip.decompress(readData!!) } catch (e: Exception) { unzip = String(readData!!) }
                    val array = JSONArray(unzip)
                    for (j in 0 until array.length()) {
                        try {
                            temp.add(array.getJSONObject(j))
                        } catch (e: Exception) {
                            // entries that are not objects are skipped
                        }
                    }
                } catch (e: Exception) {
                }
                if (temp.size > 0) {
                    // Appends after any favorites entry, so with favorites present the stored
                    // categories start at index 1.
                    cates.addAll(cates.size, temp)
                }
                // The Categories descriptor is always first, even with no categories; an empty
                // list is skipped when rows are built.
                val json = JsonBuilder.of("type", "folder", "name", "Categories")
                json.put("list", cates)
                result.add(json)
                // When favorites exist, a second descriptor with id "*fav" follows; it later
                // becomes owner.favoritesFolderRow.
                if (xtClient.favorites.size > 0) {
                    val favoritesRow = JsonUtils.singleJson("type", "folder")
                    favoritesRow.put("name", SboxApplication.appContext.resources.getString(app.sbox.leanback.catchontv.R.string.fav))
                    favoritesRow.put("id", "*fav")
                    favoritesRow.put("xtKey", xtClient.subDir)
                    favoritesRow.put("list", xtClient.favorites)
                    result.add(favoritesRow)
                }
                for (x in cates.indices) {
                    val category = cates[x]
                    val categoryRow = JSONObject()
                    try {
                        categoryRow.put("type", "folder")
                        // A category lacking "name" or "id" throws here, and the outer catch drops
                        // just that category.
                        categoryRow.put("name", category.getString("name"))
                        categoryRow.put("id", category.getString("id"))
                        val filesPath = context.filesDir.absolutePath
                        val categoryDir = when {
                            xtClient.subDir.isNotEmpty() ->  "$filesPath/${xtClient.subDir}"
                            else -> filesPath
                        }
                        var movies: String
                        try {
                            // A category whose xtSeries_<id>.json is missing is skipped and gets
                            // no row.
                            readData = File("$categoryDir/xtSeries_${category.getString("id")}.json").readBytes()
                            try { movies = Gzip.decompress(readData!!) } catch (e: Exception) { movies = String(readData!!) }
                        } catch (e: Exception) {
                            continue
                        }
                        val content = ArrayList<JSONObject>()
                        try {
                            val array = JSONArray(movies)
                            for (j in 0 until array.length()) {
                                try {
                                    content.add(array.getJSONObject(j))
                                } catch (e: Exception) {
                                    // entries that are not objects are skipped
                                }
                            }
                        } catch (e: Exception) {
                            continue
                        }
                        if (content.size == 0) continue
                        try {
                            Collections.sort(content, ItemComparator.byLastModified)
                        } catch (e: Exception) {}
                        try {
                            // The same list goes into the category entry inside the Categories
                            // folder and into its own row, so both show the same sorted items.
                            category.put("list", content)
                            categoryRow.put("list", content)
                            result.add(categoryRow)
                        } catch (e: Exception) {}
                    } catch (e: Exception) {}
                }
                return@async result
            }.await()
            for (x in xtRows.indices) {
                // Relies on get returning the ArrayList stored by put. A failed cast jumps to the
                // outer catch and drops the remaining rows.
                val cards = xtRows[x].get("list") as ArrayList<JSONObject>
                if (cards.size == 0) continue
                // The header id is the descriptor's index, so skipped descriptors leave gaps. For
                // example, an empty Categories descriptor means the first header gets id 1.
                val header = HeaderItem(x.toLong(), xtRows[x].getString("name"))
                val rowAdapter = ArrayObjectAdapter(presenterSelector)
                val row = CardListRow(header, rowAdapter, xtRows[x])
                try {
                    // Only the favorites row has id "*fav"; a descriptor without an id throws here
                    // and is ignored.
                    if (xtRows[x].getString("id") == "*fav") owner.favoritesFolderRow = row
                } catch (e: Exception) {}
                owner.rowsAdapter.add(owner.rowsAdapter.size(), row)
                rowAdapter.addAll(0, cards)
            }
            if (owner.rowsAdapter.size() > 0) {
                // A history row is added only when ContentsManager is exiting and history is
                // non-empty. It goes in at position 1, right after the first row, with header id
                // 0.
                if (ContentsManager.getInstance().isExiting && xtClient.history.size > 0) {
                    val historyHeader = HeaderItem(0, owner.owner.requireContext().resources.getString(app.sbox.leanback.catchontv.R.string.history))
                    val historyAdapter = ArrayObjectAdapter(presenterSelector)
                    owner.historyRow = CardListRow(historyHeader, historyAdapter, JSONObject())
                    owner.rowsAdapter.add(1, owner.historyRow)
                    historyAdapter.addAll(0, xtClient.history)
                }
                // Focus and menu hiding happen only when at least one row was added.
                owner.verticalGridView.requestFocus()
                SboxApplication.mainActivity!!.mainFragment!!.hideMainMenu()
            }
        } catch (e: Exception) {}
        // Reached after success or after any swallowed failure, so the spinner is cleared on both.
        SboxApplication.mainActivity!!.setBusyVisible(false)
    }
}
