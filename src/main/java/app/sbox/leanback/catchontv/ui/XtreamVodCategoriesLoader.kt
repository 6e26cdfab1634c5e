/*
 * Loads the vod categories page data without touching the UI. It waits for the MovieProvider's
 * loader, then reads xtMovieCate.json and each category's xtMovie_<id>.json from app storage and
 * returns row descriptors, each a JSONObject with "type", "name" and a "list" of item JSONObjects.
 * The Categories folder always comes first, then a favorites row when favorites exist, then one
 * row per category with readable, non-empty content. Failures are swallowed per file or entry, so
 * the caller gets whatever was built.
 */
package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.SboxApplication
import content.ItemOrder
import content.JsonBuilder
import content.MovieProvider
import j2.JsonUtils
import app.util.collect.Gzip
import java.io.File
import kotlinx.coroutines.CoroutineScope
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * The vod rows' data-load - reads the categories + the favorites +
 * the per-category vod json off storage and returns the full categories rows.
 * Best-effort: a corrupt/partial read still returns what was built.
 */
internal class XtreamVodCategoriesLoader(private val client: MovieProvider) : suspend (CoroutineScope) -> ArrayList<JSONObject> {
    /**
     * The scope argument is not used; invocation just runs load.
     */
    override suspend fun invoke(scope: CoroutineScope) = load()
    /** Reads the categories + the favorites + the per-category vod json off storage and
     *  returns the full categories rows; best-effort (a corrupt read is swallowed so a
     *  bad json doesn't error the whole page). */
    suspend fun load(): ArrayList<JSONObject> {
        // Thread.sleep blocks whichever thread runs this coroutine, polling every 100 ms until
        // loaded, with no timeout.
        while (!client.loader.loaded) Thread.sleep(100)
        val result = ArrayList<JSONObject>()
        val context = SboxApplication.appContext
        val homePath = context.filesDir.absolutePath
        val fullPath = when {
            client.subDir.isNotEmpty() ->  "$homePath/${client.subDir}"
            else -> homePath
        }
        var readData: ByteArray?
        val cateFile = File("$fullPath/xtMovieCate.json")
        val cates = ArrayList<JSONObject>()
        // Favorites lead the cates list, so the Categories folder shows them before the stored
        // categories.
        if (client.favorites.size > 0) {
            val json = JsonBuilder.of("type", "xtFolder", "viewType", "grid")
            json.put("mType", "movie")
            json.put("xtKey", client.subDir)
            json.put("name", SboxApplication.appContext.resources.getString(app.sbox.leanback.catchontv.R.string.fav))
            json.put("id", "*fav")
            json.put("list", client.favorites)
            cates.add(json)
        }
        val temp = ArrayList<JSONObject>()
        try {
            // An unreadable file gives null. The readData!! below then throws into the empty
            // catch, leaving only favorites in cates.
            readData = cateFile.readBytes()
        } catch (e: Exception) {
            readData = null
        }
        try {
            var unzip: String
            // Plain-text JSON is accepted when Gzip.decompress throws.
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
            cates.addAll(cates.size, temp)
        }
        val json = JsonBuilder.of("type", "folder", "name", "Categories")
        json.put("list", cates)
        result.add(json)
        if (client.favorites.size > 0) {
            val favoritesRow = JsonUtils.singleJson("type", "folder")
            favoritesRow.put("name", SboxApplication.appContext.resources.getString(app.sbox.leanback.catchontv.R.string.fav))
            favoritesRow.put("id", "*fav")
            favoritesRow.put("xtKey", client.subDir)
            favoritesRow.put("list", client.favorites)
            result.add(favoritesRow)
        }
        for (x in cates.indices) {
            val category = cates[x]
            val categoryRow = JSONObject()
            try {
                categoryRow.put("type", "folder")
                categoryRow.put("name", category.getString("name"))
                categoryRow.put("id", category.getString("id"))
                val path = context.filesDir.absolutePath
                val categoryDir = when {
                    client.subDir.isNotEmpty() ->  "$path/${client.subDir}"
                    else -> path
                }
                var movies: String
                try {
                    // The favorites entry is looked up the same way, by its id "*fav". If no such
                    // file exists it is skipped here and keeps only its separate favorites row.
                    readData = File("$categoryDir/xtMovie_${category.getString("id")}.json").readBytes()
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
                // Categories with no object entries add no row.
                if (content.size == 0) continue
                try {
                    // Items are sorted with ItemOrder.NUM_DESCENDING; if the comparator throws,
                    // the file order is kept.
                    Collections.sort(content, ItemOrder.NUM_DESCENDING)
                } catch (e: Exception) {}
                try {
                    // The list is shared between the category entry in the Categories folder and
                    // its own row.
                    category.put("list", content)
                    categoryRow.put("list", content)
                    result.add(categoryRow)
                } catch (e: Exception) {}
            } catch (e: Exception) {}
        }
        return result
    }
}
