/*
 * Loads channels for one source from a JSON document fetched from the plugin's configured URL and
 * groups them by region. Each region gives a folder whose channels are sorted by title and further
 * split into genre folders by each channel's "group". A region's headers, built from the top-level
 * headers plus its own, go onto each of its channels. Regions that cannot be read, lack channels
 * or yield none get no folder. After all regions, a summary folder holding a short entry for each
 * region folder is inserted first in folders.
 */
package q2

import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.channels.ContentsManager
import content.ItemOrder
import content.JsonSortComparator
import http.SboxHttpClient
import org.json.JSONObject
import java.util.Collections
import java.util.Locale

class PlutoTvProvider : Plugin() {

    /**
     * The lists are cleared first, so an exception reaching the outer catch, such as a failed
     * request or a missing "regions" object, returns silently and leaves them empty or partly
     * filled.
     */
    override fun loadChannels() {
        try {
            channels.clear()
            folders.clear()
            groupMap = JSONObject()

            val headers = JSONObject();

            // channels request
            var params = JSONObject()
            params.put("url", ContentsManager.getInstance().fetchPluginUrl("plutoTv"))

            val response = SboxHttpClient.factory.getInstance().fetchResponse(params)
            var document = JSONObject(response)

            // get headers
            var topHeaders: JSONObject? = null
            try {
                if(!document.isNull("headers")) {
                    topHeaders = document.getJSONObject("headers")
                }
            } catch (e: Exception) { }

            // Top-level headers seed the map that each region copies.
            topHeaders?.let {
                topHeaders.keys().forEach {
                    headers.put(it, topHeaders.getString(it))
                }
            }

            // database
            val regions = document.getJSONObject("regions")
            // get regions
                regions.keys().forEach {
                    var region: JSONObject;
                    try {
                        region = regions.getJSONObject(it)
                    }
                    catch(e: Exception) {
                        return@forEach
                    }

                    var regionHeaders: JSONObject? = null
                    try {
                        if(!region.isNull("headers")) {
                            regionHeaders = region.getJSONObject("headers")
                        }
                    } catch (e: Exception) { }

                    // Region headers go into the region's own copy, so no region carries another
                    // region's headers.
                    val headers = JSONObject(headers.toString())
                    regionHeaders?.let {
                        try {
                            regionHeaders.keys().forEach {
                                headers.put(it, regionHeaders.getString(it))
                            }
                        }
                        catch (e: Exception) {
                            return@forEach
                        }
                    }

                    // The value is read only to test it: a null or non-object "channels" throws
                    // here and skips the region.
                    try {
                        if(!region.isNull("channels")) {
                            region.getJSONObject("channels")
                        } else {
                            throw (Exception())
                        }
                    } catch (e: Exception) {
                        return@forEach
                    }

                    // get streams
                    var streams = region.getJSONObject("channels");
                    var items = ArrayList<JSONObject>()
                    // If "name" or "logo" is missing, the region is skipped. Because the region
                    // enters groupMap before its channels are read, a region whose channels all
                    // fail stays in groupMap even though it gets no folder.
                    val folder = JSONObject();
                    try {
                        folder.put("type", "folder");
                        folder.put("title", region.getString("name"));
                        folder.put("groupId", region.getString("name").lowercase(Locale.getDefault()));
                        folder.put("icon", region.getString("logo"));
                        folder.put("plugin", "Pluto TV");
                        groupMap.put(region.getString("name").lowercase(Locale.getDefault()), folder);
                    }
                    catch (e: Exception) {
                        return@forEach
                    }

                    streams.keys().forEach {
                        try {
                            var channel: JSONObject = streams.getJSONObject(it)
                            var urlAlt: String = ""
                            var alt: Boolean = false
                            try {
                                urlAlt = channel.getString("url_alt")
                                alt = true
                            }
                            catch (e: Exception) { }

                            var item = JSONObject();
                            // A channel with "url_alt" uses that address as it is; otherwise the
                            // address is built from the channel's key.
                            var url = if(alt) urlAlt else "https://jmp2.uk/plu-" + it.toString() + ".m3u8";
                            var number = 10000;
                            // A missing or non-integer "chno" keeps the value 10000.
                            number = try { channel.getInt("chno") } catch (e: Exception) { number };
                            var plot: String = "";
                            try {
                                if(!channel.isNull("description")) {
                                    plot = channel.getString("description");
                                }
                            }
                            catch(e: Exception) {}
                            var logo: String = "";
                            try {
                                if(!channel.isNull("logo")) {
                                    logo = channel.getString("logo");
                                }
                            }
                            catch(e: Exception) {}

                            item.put("type", "webcast");
                            item.put("id", it.toString());
                            item.put("num", number);
                            // "name" and "group" are required; if either is missing the call
                            // throws and only this channel is dropped.
                            item.put("title", channel.getString("name"));
                            item.put("group", channel.getString("group"));
                            item.put("plot", plot);
                            item.put("icon", logo);
                            item.put("url", url);

                            // All channels of a region share this one map object, and an empty map
                            // means no "headers" key is written.
                            if(headers.length() > 0) {
                                // The channels of a region hold its map: the top-level headers and
                                // the region's own.
                                item.put("headers", headers);
                            }

                            items.add(item)
                        }
                        catch (e: Exception) {
                            return@forEach
                        }
                    }

                    try {
                        if(items.size > 0) {
                            // The channels list receives the items in source order, since the sort
                            // below reorders only this list.
                            channels.addAll(items)
                        }
                        else {
                            return@forEach
                        }
                    }
                    catch (e: Exception) {
                        return@forEach
                    }

                    try {
                        // If the sort fails, the items stay in source order.
                        Collections.sort(items, JsonSortComparator.byTitle)
                    } catch (e: Exception) { }

                    try {
                        folder.put("list", items)

                        // The folder is added before genres are built, so a failure in the genre
                        // step still leaves the folder in place, just without "genres".
                        folders.add(folder);

                        // genres
                        var genres = ArrayList<JSONObject>()
                        // groupList maps each lowercased group to an entry whose "list" gathers
                        // that group's channels, and every genre folder of the region points to
                        // this same map as "genreMap".
                        var groupList = JSONObject();
                        for(i in 0 until items.size) {
                            var itemGroup = items.get(i).getString("group")
                            // A fresh list is made on each pass but kept only when the key is new;
                            // otherwise the existing one is used. For example, groups "News",
                            // "news" and "Movies" give keys "news" and "movies", and the "news"
                            // genre takes the title of whichever came first in the sorted items
                            // while its list holds both channels.
                            var list = ArrayList<JSONObject>()
                            val genreEntry = JSONObject()
                            genreEntry.put("list", list)
                            val genreKey = itemGroup.lowercase(Locale.getDefault())
                            if(!groupList.has(genreKey)) {
                                groupList.put(genreKey, genreEntry)
                                val genre = JSONObject()
                                genre.put("type", "folder")
                                genre.put("title", itemGroup)
                                genre.put("genreId", genreKey)
                                genre.put("plugin", "Pluto TV")
                                genre.put("genreMap", groupList)
                                genres.add(genre)
                            } else {
                                list = groupList.getJSONObject(genreKey).get("list") as ArrayList<JSONObject>
                            }
                            list.add(items.get(i))
                        }

                        Collections.sort(genres, JsonSortComparator.byTitle);

                        folder.put("genres", genres)
                    }
                    catch (e: Exception) { }
                }

            if(folders.size > 0) {
                var list = ArrayList<JSONObject>()

                // countFolders is read before the summary is inserted at index 0, so the loop
                // covers only region folders. An entry that cannot be built is left out of the
                // summary.
                val countFolders = folders.size
                for(i in 0 until countFolders) {
                    try {
                        val folderJson = JSONObject()
                        folderJson.put("type", "folder")
                        folderJson.put("title", folders.get(i).getString("title"))
                        folderJson.put("groupId", folders.get(i).getString("groupId"))
                        folderJson.put("icon", folders.get(i).getString("icon"))
                        folderJson.put("plugin", "Pluto TV")
                        list.add(folderJson)
                    }
                    catch (e: Exception) {

                    }
                }

                // The summary lists new objects with copied fields rather than the region folders
                // themselves, and it is put into groupMap after the loop, so it never lists
                // itself.
                try {
                    if(list.size > 0) {
                        val folder = JSONObject()
                        folder.put("type", "folder")
                        folder.put("title", SboxApplication.appContext.resources.getString(R.string.regions))
                        folder.put("groupId", "*Regions")
                        folder.put("plugin", "Pluto TV")
                        folder.put("list", list)
                        folders.add(0, folder)
                        groupMap.put("*Regions", folder)
                    }
                }
                catch (e: Exception) {

                }
            }
        } catch (e: Exception) {
            return
        }
    }

    override fun getName(): String {
        return "Pluto TV"
    }

    override fun getIconResId(): Int {
        return R.drawable.plutotv
    }
}
