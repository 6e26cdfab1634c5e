package app.sbox.leanback.catchontv.ui

import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.channels.ContentsManager
import content.MovieProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** Fetches streaming URLs (and TMDB recommendations / VOD info) for a movie detail panel on the IO thread. */
internal class LoadMovieUrlsCoroutine(
    private val type: String,
    private val key: String,
    private val fragment: ContentsDetailFragment.ContentRowsFragment,
    private val url: String,
    private val title: Ref.ObjectRef<String>,
    private val contents: JSONObject
) {

    suspend fun CoroutineScope.loadMovieUrls() {
        if (type.equals("xtmovie", ignoreCase = true)) {
            SboxApplication.mainActivity!!.setBusyVisible(true)
            val xtreamClients = ContentsManager.getInstance().xtreamClients
            val client = (xtreamClients[key] as MovieProvider)
            try { client.current = fragment.contents } catch (e: Exception) {}
            // This is launched without being awaited, so recommendations may land before or after
            // the VOD info; the fetcher adds its row on Main itself.
            launch(Dispatchers.IO) { with(TmdbRecommendationFetcher(client, fragment, contents)) { fetch() } }
            val videoInfo = async(Dispatchers.IO) { with(XtreamVodInfoFetcher(client, fragment)) { fetch() } }.await()
            SboxApplication.mainActivity!!.setBusyVisible(false)
            if (videoInfo.has("mediaInfo")) {
                // The new mediaInfo replaces any earlier one in the shared contents object, and
                // the detail view is then redrawn from it.
                fragment.contents.put("mediaInfo", videoInfo.getJSONObject("mediaInfo"))
                fragment.owner.detailView.setContents(fragment.contents, true)
            }
        } else if (type.equals("19Vod", ignoreCase = true)) {
            SboxApplication.mainActivity!!.setBusyVisible(true)
            val videoInfo = async(Dispatchers.IO) { with(AdultVodInfoFetcher(fragment)) { fetch() } }.await()
            SboxApplication.mainActivity!!.setBusyVisible(false)
            if (videoInfo.has("mediaInfo")) {
                fragment.contents.put("mediaInfo", videoInfo.getJSONObject("mediaInfo"))
                fragment.owner.detailView.setContents(fragment.contents, true)
            }
        } else if (url.startsWith("omniiptv://")) {
            SboxApplication.mainActivity!!.setBusyVisible(true)
            // The result is cast to JSONArray, so any other returned type throws here.
            val streams = async(Dispatchers.IO) { with(UrlListFetcher(url)) { fetch() } }.await() as JSONArray
            SboxApplication.mainActivity!!.setBusyVisible(false)

            // An empty list returns early, which also skips the Close action and the focus request
            // below.
            if (streams.length()==0) return

            var stream: JSONObject
            var label: String

            val actions = java.util.ArrayList<JSONObject>()
            for (i in 0 until streams.length()) {
                stream = streams.getJSONObject(i)

                // The action name comes from "label", then "title", then "name", and is empty if
                // all three are missing.
                label = try {
                    if (!stream.isNull("label")) stream.getString("label") else ""
                } catch (e: Exception) { "" }
                if (label.isEmpty()) {
                    label = try {
                        if (!stream.isNull("title")) stream.getString("title") else ""
                    } catch (e: Exception) { "" }
                }
                if (label.isEmpty()) {
                    label = try {
                        if (!stream.isNull("name")) stream.getString("name") else ""
                    } catch (e: Exception) { "" }
                }
                // The stream's own label is overwritten with title.element; this is separate from
                // the action name computed above.
                stream.put("label", title.element)

                actions.add(JSONObject().apply {
                    put("type", "action")
                    put("id", 1L)
                    put("name", label)
                    put("resId", R.drawable.ic_baseline_play_arrow_w)
                    put("contents", stream)
                })

            }
            // The actions are inserted at index 0 in stream order, so play actions come before any
            // already in the adapter.
            fragment.actionAdapter!!.addAll(0, actions)
        }
        // Close button
        fragment.actionAdapter!!.add(fragment.actionAdapter!!.size(), JSONObject().apply {
            put("type", "action")
            put("id", 4L)
            put("name", fragment.getString(R.string.close))
            put("resId", R.drawable.ic_baseline_close_w)
        })

        // This runs after every branch except the empty-stream return.
        fragment.verticalGridView.requestFocus()

    }
}
