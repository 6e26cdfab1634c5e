package app.sbox.leanback.catchontv.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import app.channels.ContentsManager
import app.channels.PlayDataManager
import app.sbox.leanback.catchontv.SboxApplication
import com.synedor.leanback.utils.SboxNative
import content.EntryOrder
import content.ItemComparator
import content.ItemOrder
import content.JsonSortComparator
import content.NativeSigner
import content.SeriesProvider
import j2.JsonUtils
import rows.CardListRow
import presenters.KeywordCardPresenter
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import org.json.JSONObject
import java.util.ArrayList
import java.util.Collections

suspend fun CoroutineScope.loadSeriesData(type: String, contents: JSONObject, rowsFragment: ContentsDetailFragment.ContentRowsFragment, url: String, key: String) {
    when {
        type.equals("xtSeries", ignoreCase = true) -> {
            PlayDataManager.getInstance().getPlayInfo(contents, true)
            SboxApplication.mainActivity!!.setBusyVisible(true)
            // async followed at once by await runs the block off the main thread but in sequence.
            // An exception thrown here outside the inner try blocks, such as a failed cast, is
            // rethrown by await to the caller.
            val result = async(Dispatchers.IO) {
                // The value stored under key must be a SeriesProvider, or this cast throws.
                val client = ContentsManager.getInstance().xtreamClients.get(key) as SeriesProvider
                try {
                    // A failure while setting current is ignored, and the load goes on.
                    client.current = rowsFragment.contents
                } catch (ignore: Exception) {
                }
                
                val currentEntry = rowsFragment.contents
                val resultObj = JSONObject()
                // With an empty id no request is sent, so resultObj stays empty: no mediaInfo
                // update and no rows.
                val seriesId = JsonUtils.getString(currentEntry, "id", "")!!
                
                if (seriesId.isNotEmpty()) {
                    // Request for the series info, answered through the native layer
                    val infoJson = JSONObject()
                    infoJson.put("function", "xt.getSeriesInfo")
                    infoJson.put("bu", client.baseUrl)
                    infoJson.put("i", client.user)
                    infoJson.put("p", client.password)
                    infoJson.put("id", seriesId)
                    
                    // The returned string is parsed as JSON below. If parsing fails, the outer
                    // catch leaves resultObj empty.
                    val signedInfo = NativeSigner.callNative(infoJson, "json.toString()", SboxNative.getInstance())
                    try {
                        val infoObj = JSONObject(signedInfo)
                        val infoRoot = JsonUtils.getJSONObject(infoObj, "info")
                        // "episodes" is an object whose keys are season numbers as strings, each
                        // holding an array of episodes. A missing or wrongly typed value becomes
                        // null.
                        val episodesRoot = try {
                            if (!infoObj.isNull("episodes")) infoObj.getJSONObject("episodes") else null
                        } catch (ignore: Exception) { null }
                        
                        val seasonsRoot = try {
                            if (!infoObj.isNull("seasons")) infoObj.getJSONArray("seasons") else null
                        } catch (ignore: Exception) { null }
                        
                        val mediaInfoObj = JSONObject()
                        // Reply fields are copied under the names the detail view reads: "cast"
                        // becomes "actor" and "genre" becomes "genres". Empty values are not
                        // stored.
                        if (infoRoot != null && infoRoot.length() > 0) {
                            val plot = JsonUtils.getString(infoRoot, "plot", "")!!
                            if (plot.isNotEmpty()) {
                                mediaInfoObj.put("plot", plot.trim())
                            }
                            val credit = JsonUtils.getString(infoRoot, "director", "")!!
                            if (credit.isNotEmpty()) {
                                mediaInfoObj.put("director", credit.trim())
                            }
                            val actor = JsonUtils.getString(infoRoot, "cast", "")!!
                            if (actor.isNotEmpty()) {
                                mediaInfoObj.put("actor", actor.trim())
                            }
                            val genre = JsonUtils.getString(infoRoot, "genre", "")!!
                            if (genre.isNotEmpty()) {
                                mediaInfoObj.put("genres", genre.trim())
                            }
                            val releaseDate = JsonUtils.getString(infoRoot, "releaseDate", "")!!
                            if (releaseDate.isNotEmpty()) {
                                try {
                                    // The year is the part before the first dash, so "2019-05-03"
                                    // gives 2019. A date that doesn't start with a number stores
                                    // no year.
                                    mediaInfoObj.put("year", releaseDate.split("-")[0].toInt())
                                } catch (ignore: Exception) {}
                            }
                            val trailer = try {
                                if (!infoRoot.isNull("youtube_trailer")) infoRoot.getString("youtube_trailer") else ""
                            } catch (ignore: Exception) { "" }
                            if (trailer.isNotEmpty()) {
                                mediaInfoObj.put("trailer", trailer.trim())
                            }
                            val runTime = try {
                                if (!infoRoot.isNull("episode_run_time")) infoRoot.getString("episode_run_time") else "0"
                            } catch (ignore: Exception) { "0" }
                            // A run time that is empty or not a number, like "45 min", gives no
                            // duration.
                            val duration = runTime.toIntOrNull() ?: 0
                            // For example, "45" stores 45. A zero or negative value is not stored.
                            if (duration > 0) mediaInfoObj.put("duration", duration)
                        }
                        
                        // Added only when at least one field was found, so the detail view is
                        // refreshed only when there is something to show.
                        if (mediaInfoObj.length() > 0) {
                            resultObj.put("mediaInfo", mediaInfoObj)
                        }
                        
                        // Season folders keyed by season number
                        val seasonMap = JSONObject()
                        if (seasonsRoot != null) {
                            for (index in 0 until seasonsRoot.length()) {
                                val seasonObj = try {
                                    seasonsRoot.getJSONObject(index)
                                } catch (ignore: Exception) { continue }
                                val seasonMediaInfo = try {
                                    // A deep copy through a string round trip, so the per-season
                                    // year and duration written below change neither the
                                    // series-level mediaInfo nor other seasons.
                                    JSONObject(mediaInfoObj.toString())
                                } catch (ignore: Exception) { continue }
                                val folderObj = JSONObject()
                                try {
                                    folderObj.put("type", "xtFolder")
                                    // A season without "name" throws here and is skipped.
                                    folderObj.put("name", seasonObj.getString("name"))
                                    folderObj.put("mediaInfo", seasonMediaInfo)
                                } catch (ignore: Exception) { continue }
                                
                                val cover = try {
                                    if (!seasonObj.isNull("cover_tmdb")) seasonObj.getString("cover_tmdb") else ""
                                } catch (ignore: Exception) { "" }
                                // The season cover is used only when it begins with "http" in any
                                // case. Otherwise the series entry's own icon is used.
                                val icon = if (cover.isEmpty() || !cover.startsWith("http", true)) {
                                    try {
                                        if (!currentEntry.isNull("icon")) currentEntry.getString("icon") else ""
                                    } catch (ignore: Exception) { "" }
                                } else cover
                                try {
                                    // Image size segments in the path are swapped for "/w500/".
                                    // For example, ".../w154/x.jpg" becomes ".../w500/x.jpg".
                                    if (icon.isNotEmpty()) folderObj.put("icon", icon.replace("/w600_and_h900_bestv2/", "/w500/").replace("/w154/", "/w500/"))
                                } catch (ignore: Exception) { continue }
                                
                                val releaseDate = try {
                                    if (!seasonObj.isNull("releaseDate")) seasonObj.getString("releaseDate") else ""
                                } catch (ignore: Exception) { "" }
                                if (releaseDate.isNotEmpty()) {
                                    try {
                                        seasonMediaInfo.put("year", releaseDate.split("-")[0].toInt())
                                    } catch (ignored: Exception) { }
                                }
                                
                                val duration = try {
                                    if (!seasonObj.isNull("duration")) seasonObj.getString("duration") else "0"
                                } catch (ignore: Exception) { "0" }
                                // Duration and season number share one try. A duration that isn't
                                // a plain integer, or a missing "season_number", leaves this
                                // season out of seasonMap, and its episodes then get a generated
                                // folder further down.
                                try {
                                    val dur = duration.toInt()
                                    if (dur > 0) seasonMediaInfo.put("duration", dur)
                                    val seasonNum = seasonObj.getInt("season_number")
                                    folderObj.put("num", seasonNum)
                                    // The key is the number as a string, so it can match the keys
                                    // of the episodes object. A repeated season number replaces
                                    // the earlier folder.
                                    seasonMap.put(seasonNum.toString(), folderObj)
                                } catch (ignore: Exception) { continue }
                            }
                        }
                        
                        val episodeSeasons = ArrayList<JSONObject>()
                        if (episodesRoot != null && episodesRoot.length() > 0) {
                            // Keys come in the JSONObject's own order. Seasons are sorted by
                            // number before the rows are built.
                            val seasonKeys = episodesRoot.keys()
                            while (seasonKeys.hasNext()) {
                                val key = seasonKeys.next()
                                val episodesArray = try {
                                    episodesRoot.getJSONArray(key)
                                } catch (ignore: Exception) { continue }
                                
                                // Matches by the same string key. For example, episodes key "2"
                                // finds the folder stored for season_number 2.
                                var seasonObj = try {
                                    if (!seasonMap.isNull(key)) seasonMap.getJSONObject(key) else null
                                } catch (ignore: Exception) { null }
                                // Used when the reply has no usable season entry for this key: the
                                // folder is named "Season <key>", takes the series icon and a copy
                                // of the series mediaInfo. A key that isn't an integer fails
                                // toInt, and the season is skipped.
                                if (seasonObj == null) {
                                    try {
                                        seasonObj = JSONObject()
                                        seasonObj.put("type", "xtFolder")
                                        seasonObj.put("name", "Season $key")
                                    } catch (ignore: Exception) { continue }
                                    val icon = try {
                                        if (!currentEntry.isNull("icon")) currentEntry.getString("icon") else ""
                                    } catch (ignore: Exception) { "" }
                                    try {
                                        seasonObj!!.put("icon", icon)
                                        seasonObj!!.put("num", key.toInt())
                                        seasonObj!!.put("mediaInfo", JSONObject(mediaInfoObj.toString()))
                                    } catch (ignore: Exception) { continue }
                                }
                                
                                val seasonMedia = try {
                                    if (!seasonObj!!.isNull("mediaInfo")) seasonObj!!.getJSONObject("mediaInfo") else null
                                } catch (ignore: Exception) { null }
                                // A folder whose mediaInfo is missing or unreadable contributes no
                                // episodes.
                                if (seasonMedia == null) continue
                                
                                try {
                                    // The trailer is dropped from the season media, and the media
                                    // is taken off the folder. seasonMedia stays the base that
                                    // each episode's own media is built from.
                                    seasonMedia.remove("trailer")
                                    seasonObj!!.remove("mediaInfo")
                                } catch (ignore: Exception) { continue }
                                
                                val episodeList = ArrayList<JSONObject>()
                                for (epIdx in 0 until episodesArray.length()) {
                                    val episode = try {
                                        episodesArray.getJSONObject(epIdx)
                                    } catch (ignore: Exception) { continue }
                                    val episodeObj = JSONObject()
                                    try {
                                        episodeObj.put("type", "xtEpisode")
                                        episodeObj.put("xtKey", client.subDir)
                                        // The id is kept as a string whatever its JSON type, so
                                        // 1234 becomes "1234".
                                        val epId = episode.get("id").toString()
                                        episodeObj.put("id", epId)
                                        // An episode without an integer "episode_num" throws here
                                        // and is skipped.
                                        val epNum = episode.getInt("episode_num")
                                        episodeObj.put("num", epNum)
                                        val icon = try {
                                            if (!seasonObj!!.isNull("icon")) seasonObj!!.getString("icon") else ""
                                        } catch (ignore: Exception) { "" }
                                        episodeObj.put("icon", icon)
                                        episodeObj.put("name", "Episode $epNum")
                                        episodeObj.put("seriesId", seriesId)
                                        // "num" was set when the folder was built, either from
                                        // season_number or from the episodes key.
                                        episodeObj.put("seasonNum", seasonObj!!.getInt("num"))
                                        // For example, a series named "Show" in season 2 gives
                                        // "Show - Season 2". If the entry has no "name", the
                                        // episode is skipped.
                                        episodeObj.put("seasonName", "${currentEntry.getString("name")} - Season ${seasonObj!!.getInt("num")}")
                                    } catch (ignore: Exception) { continue }
                                    
                                    // Without an "info" object the episode keeps the shared season
                                    // media itself rather than a copy. With one, a fresh copy gets
                                    // the episode's own year, plot and fan art.
                                    var mediaCopy = seasonMedia
                                    try {
                                        val info = episode.getJSONObject("info")
                                        mediaCopy = JSONObject(seasonMedia.toString())
                                        val releaseDate = try {
                                            if (!info.isNull("releasedate")) info.getString("releasedate") else ""
                                        } catch (ignore: Exception) { "" }
                                        if (releaseDate.isNotEmpty()) {
                                            try {
                                                mediaCopy.put("year", releaseDate.split("-")[0].toInt())
                                            } catch (ignored: Exception) { }
                                        }
                                        val plot = try {
                                            if (!info.isNull("plot")) info.getString("plot") else ""
                                        } catch (ignore: Exception) { "" }
                                        if (plot.isNotEmpty()) mediaCopy.put("plot", plot)
                                        val movieImage = try {
                                            if (!info.isNull("movie_image")) info.getString("movie_image") else ""
                                        } catch (ignore: Exception) { "" }
                                        if (movieImage.isNotEmpty()) {
                                            // The image path's size segment is turned into
                                            // "/w780/" for the fan art. A URL with none of these
                                            // segments is kept as it is.
                                            val fan = movieImage.replace("/w600_and_h900_bestv2/", "/w780/")
                                            try {
                                                mediaCopy.put("fanArt", fan.replace("/w220_and_h330_face/", "/w780/").replace("/w300/", "/w780/").replace("/w185/", "/w780/"))
                                            } catch (ignore: Exception) { }
                                        }
                                    } catch (ignore: Exception) { }
                                    
                                    try {
                                        // Empty media is not attached, so such an episode has no
                                        // mediaInfo key.
                                        if (mediaCopy!!.length() > 0) episodeObj.put("mediaInfo", mediaCopy)
                                    } catch (ignore: Exception) { continue }
                                    
                                    val directSource = try {
                                        if (!episode.isNull("direct_source")) episode.getString("direct_source") else ""
                                    } catch (ignore: Exception) { "" }
                                    
                                    try {
                                        // Without a direct source, build the stream URL from the account data
                                        val src = if (directSource.isNotEmpty()) {
                                            directSource
                                        } else {
                                            val containerExt = episode.getString("container_extension")
                                            // For example, id 77 with container_extension "mkv"
                                            // gives baseUrl + "series/" + user + "/" + password +
                                            // "/77.mkv". No separator is added after baseUrl.
                                            client.baseUrl + "series/" + client.user + "/" + client.password + "/" + episode.get("id").toString() + "." + containerExt
                                        }
                                        episodeObj.put("url", src)
                                        episodeObj.put("useCachePlay", true)
                                        // An episode is added only after its URL is built, so one
                                        // with neither "direct_source" nor "container_extension"
                                        // is dropped.
                                        episodeList.add(episodeObj)
                                    } catch (ignore: Exception) { }
                                }
                                
                                try {
                                    // Seasons with no usable episodes are left out. The casts back
                                    // to ArrayList below depend on "list" and "seasons" being read
                                    // back as the list objects stored here.
                                    if (episodeList.size > 0) {
                                        seasonObj!!.put("list", episodeList)
                                        episodeSeasons.add(seasonObj!!)
                                    }
                                } catch (ignore: Exception) { }
                            }
                        }
                        
                        try {
                            // With no seasons the key is absent, the get below throws, and no rows
                            // are added.
                            if (episodeSeasons.size > 0) resultObj.put("seasons", episodeSeasons)
                        } catch (ignore: Exception) { }
                    } catch (ignore: Exception) { }
                }
                resultObj
            }.await()
            
            SboxApplication.mainActivity!!.setBusyVisible(false)
            // The new mediaInfo replaces the entry's one, and the detail view is redrawn from the
            // updated contents.
            if (result.has("mediaInfo")) {
                rowsFragment.contents.put("mediaInfo", result.getJSONObject("mediaInfo"))
                rowsFragment.owner.detailView.setContents(rowsFragment.contents, true)
            }
            
            try {
                @Suppress("UNCHECKED_CAST")
                val seasonList = result.get("seasons") as java.util.ArrayList<JSONObject>
                try {
                    // If the comparator throws, the seasons stay in the key order of the episodes
                    // object.
                    Collections.sort(seasonList, ItemComparator.byNumAscending)
                } catch (ignoreErr: Exception) { }
                
                for (j in 0 until seasonList.size) {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        val episodes = seasonList[j].get("list") as java.util.ArrayList<JSONObject>
                        try {
                            Collections.sort(episodes, EntryOrder.NUM_ASCENDING)
                        } catch (ignoreErr: Exception) { }
                        
                        if (episodes.size > 0) {
                            val seasonItem = seasonList[j]
                            val name = try {
                                if (!seasonItem.isNull("name")) seasonItem.getString("name") else ""
                            } catch (ignoreErr: Exception) { "" }
                            val listAdapter = ArrayObjectAdapter(KeywordCardPresenter(SboxApplication.mainActivity!!, rowsFragment))
                            // The header id is the current row count, so the ids carry on after
                            // the rows already there, and each new row is appended at the end.
                            val header = HeaderItem(rowsFragment.rowsAdapter.size().toLong(), name)
                            rowsFragment.rowsAdapter.add(rowsFragment.rowsAdapter.size(), CardListRow(header, listAdapter, contents))
                            // The cards are added after the row is in place, starting at index 0
                            // of the new adapter.
                            listAdapter.addAll(0, episodes)
                        }
                    } catch (ignoreErr: Exception) { }
                }
            } catch (ignoreErr: Exception) { }
        }
        
        // Reached only when the type isn't "xtSeries".
        url.startsWith("omniiptv://") -> {
            SboxApplication.mainActivity!!.setBusyVisible(true)
            val folderResult = async(Dispatchers.IO) {
                // The directory result must hold a "list" array of season objects, each with an
                // "episodes" array.
                ContentsManager.getInstance().fetchDirectory(url)
            }.await()
            
            var seasonObjects = ArrayList<JSONObject>()
            try {
                // A result without a readable "list" hides the busy indicator and returns with no
                // rows.
                val seasonsArray = folderResult.getJSONArray("list")
                for (k in 0 until seasonsArray.length()) {
                    seasonObjects.add(seasonsArray.getJSONObject(k))
                }
                try {
                    Collections.sort(seasonObjects, ItemOrder.NUM_ASCENDING)
                } catch (ignoreErr: Exception) { }
            } catch (ignoreErr: Exception) {
                SboxApplication.mainActivity!!.setBusyVisible(false)
                return
            }
            
            for (sIdx in 0 until seasonObjects.size) {
                try {
                    // A season without an "episodes" array, or with an unreadable episode, is
                    // skipped as a whole.
                    val episodesArray = seasonObjects[sIdx].getJSONArray("episodes")
                    val episodesList = ArrayList<JSONObject>()
                    for (eIdx in 0 until episodesArray.length()) {
                        val ep = episodesArray.getJSONObject(eIdx)
                        // An episode without its own thumbnail takes the series "thumb". If the
                        // series has none, getString throws and the whole season is skipped.
                        if (!ep.has("thumb")) {
                            ep.put("thumb", contents.getString("thumb"))
                        }
                        episodesList.add(ep)
                    }
                    try {
                        // If sorting fails, the episodes keep their order from the directory.
                        Collections.sort(episodesList, JsonSortComparator.byNumInt)
                    } catch (ignoreErr: Exception) { }
                    
                    if (episodesList.size > 0) {
                        // Row title: label, then title, then name
                        val seasonName = try {
                            // Each lookup falls back to an empty string when the key is missing or
                            // null, so a season with none of the three keys gets a row with an
                            // empty title.
                            if (!seasonObjects[sIdx].isNull("label")) seasonObjects[sIdx].getString("label") else ""
                        } catch (ignoreErr: Exception) { "" }
                        val displayName = if (seasonName.isEmpty()) {
                            try {
                                if (!seasonObjects[sIdx].isNull("title")) seasonObjects[sIdx].getString("title") else ""
                            } catch (ignoreErr: Exception) { "" }
                        } else seasonName
                        val rowName = if (displayName.isEmpty()) {
                            try {
                                if (!seasonObjects[sIdx].isNull("name")) seasonObjects[sIdx].getString("name") else ""
                            } catch (ignoreErr: Exception) { "" }
                        } else displayName
                        
                        // The row is built the same way as in the "xtSeries" branch, with one
                        // adapter per season and an id equal to the row count.
                        val listAdapter = ArrayObjectAdapter(KeywordCardPresenter(SboxApplication.mainActivity!!, rowsFragment))
                        val header = HeaderItem(rowsFragment.rowsAdapter.size().toLong(), rowName)
                        rowsFragment.rowsAdapter.add(rowsFragment.rowsAdapter.size(), CardListRow(header, listAdapter, contents))
                        listAdapter.addAll(0, episodesList)
                    }
                } catch (ignoreErr: Exception) { }
            }
            // Reached after every season is processed, whether or not any rows were added.
            SboxApplication.mainActivity!!.setBusyVisible(false)
        }
    }
}
