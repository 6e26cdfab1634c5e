package app.sbox.leanback.catchontv.ui

import content.MovieProvider
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.preference.PreferenceManager
import app.sbox.leanback.catchontv.SboxApplication
import http.SboxHttpClient
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Fetches movie recommendations from TMDB API and builds a CardListRow. Runs on IO. */
internal class TmdbRecommendationFetcher(
    private val client: MovieProvider,
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
    private val contents: JSONObject
) {

    suspend fun CoroutineScope.fetch() {
        val list = ArrayList<JSONObject>()
        try {
            // A missing tmdbId throws here, and the outer catch abandons recommendations silently.
            val tmdbId = fragment.contents.getString("tmdbId")

            val header = HashMap<String, String>()
            var json: JSONObject
            var results: JSONArray
            var page = 1
            var totalPage: Int
            val tmdbIds = JSONObject()

            val httpClient = SboxHttpClient.factory.getInstance().proxy
            // The TMDB server, a setting so that another server can stand in for it.
            val tmdbBase = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext).getString("prefs_tmdb_url", "https://api.themoviedb.org/")

            // Each page's result ids are merged into tmdbIds. The loop stops at the last page, or on any
            // error or non-success response.
            lp@ do {
                try {
                    // The API key is requested again for every page. If building the request JSON
                    // fails, the key is null and the URL carries the text "null".
                    val sboxKey = try {
                        JSONObject().apply {
                            put("function", "system.tmdbApiKey")
                        }.let { json ->
                            SboxNative.getInstance().sboxJniCall(json.toString())
                        }
                    } catch (e: JSONException) { null }
                    val tmdbUrl = String.format("%s3/movie/%s/recommendations?api_key=%s&page=%d", tmdbBase, tmdbId, sboxKey, page)
                    val response = httpClient!!.request(tmdbUrl, header).execute()
                    if (response.isSuccessful) {
                        json = JSONObject(String(response.body()!!.bytes(), Charsets.UTF_8))
                        // page is taken from the response, so ++page below follows the server's
                        // numbering. For example, with page 1 of total_pages 3, the loop continues
                        // with page 2.
                        page = json.getInt("page")
                        totalPage = json.getInt("total_pages")
                        results = json.getJSONArray("results")
                        for (i in 0 until results.length()) {
                            try {
                                // tmdbIds is used as a set of TMDB ids stored as strings, so lookups by
                                // a movie's tmdbId string must match that exact text.
                                tmdbIds.put(results.getJSONObject(i).get("id").toString(),true)
                            } catch (e: Exception) {
                            }
                        }
                        if (++page <= totalPage) {
                            continue@lp
                        } else if (tmdbIds.length()==0) {
                            break@lp
                        }

                        // Get matched movies from existing list
                        val movies = client.loadList("xtMovie_all")
                        for (i in 0 until movies.size) {
                            try {
                                if (tmdbIds.has((movies[i] as JSONObject).getString("tmdbId"))) {
                                    list.add(movies[i] as JSONObject)
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // A non-success response also ends the loop; ids from earlier pages are then
                    // never matched.
                    break@lp
                } catch (e: Exception) {
                    break@lp
                }
            } while (true)
            if (list.size==0) return
            // The row must be built on Main because it changes adapters bound to the UI.
            launch(Dispatchers.Main) { RecommendationRowBuilder(fragment, contents, list).build() }

        } catch (e: Exception) {
        }
    }
}
