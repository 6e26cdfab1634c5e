/*
 * Builds the channel and folder lists for one source from a single JSON document fetched from the
 * plugin's configured URL. Each region entry becomes a folder kept in groupMap under its
 * lowercased key. Each channel then goes into the shared channels list and into the list of the
 * folder named by its first region. Request headers are gathered from the document's top level, a
 * fixed user-agent and each region's own headers, and every folder keeps its own copy of them.
 * Folders that get no channels are dropped, and a summary folder listing the rest is put first.
 */
package q2

import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.channels.ContentsManager
import http.SboxHttpClient
import org.json.JSONObject
import java.util.Locale

class PlexTvProvider : Plugin() {

    /**
     * Rebuilds channels, folders and groupMap on each call. The three are cleared first, so an
     * exception that reaches the outer catch returns silently and leaves them empty or only partly
     * filled. Such an exception can come from a failed request, an unparsable response, or a
     * missing "regions" or "channels" object.
     */
    override fun loadChannels() {
        try {
            channels.clear()
            folders.clear()
            groupMap = JSONObject()

            val headers = JSONObject();

            // channels request
            var params = JSONObject()
            params.put("url", ContentsManager.getInstance().fetchPluginUrl("plexTv"))

            val response = SboxHttpClient.factory.getInstance().fetchResponse(params)
            var document = JSONObject(response)

            // get headers
            var topHeaders: JSONObject? = null
            try {
                if(!document.isNull("headers")) {
                    topHeaders = document.getJSONObject("headers")
                }
            } catch (e: Exception) { }

            topHeaders?.let {
                topHeaders.keys().forEach {
                    headers.put(it, topHeaders.getString(it))
                }
            }

            // This is put after the top-level headers, so it replaces a "user-agent" key given
            // there, while a region's headers added later can replace it again.
            headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/114.0.0.0 Safari/537.36");

            // database
            val regions = document.getJSONObject("regions")

            // get regions
            regions.keys().forEach {
                try {
                    var region: JSONObject = regions.getJSONObject(it)

                    var regionHeaders: JSONObject? = null
                    try {
                        if(!region.isNull("headers")) {
                            regionHeaders = region.getJSONObject("headers")
                        }
                    } catch (e: Exception) { }

                    // If reading a region's headers throws, the catch returns from the outer
                    // loop's lambda, so the whole region is skipped and gets no folder.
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

                    var item = JSONObject()
                    var title = region.getString("name");
                    item.put("type", "folder");
                    item.put("title", title);
                    item.put("groupId", it.lowercase());
                    item.put("icon", region.getString("logo"));
                    item.put("plugin", "Plex TV");
                    item.put("viewType", "grid");
                    item.put("gridMaxCol", 6);
                    // The round trip through a string makes a separate copy, so headers added
                    // while reading later regions do not change this folder's map.
                    item.put("headers", JSONObject(headers.toString()));
                    // This starts empty; the channel loop below appends to this same list object.
                    item.put("list", ArrayList<JSONObject>());

                    // The folder is stored under the key that channels name in their "regions"
                    // array; a later region with the same lowercased key replaces it.
                    groupMap.put(it.lowercase(Locale.ROOT), item);
                }
                catch (e: Exception) {
                    return@forEach
                }
            }

            // get streams
            var streams = document.getJSONObject("channels");
            var counter:Int = 0
            streams.keys().forEach {
                try {
                    var channel: JSONObject = streams.getJSONObject(it)

                    var channelItem = JSONObject();
                    // the number is taken even if the channel turns out to be incomplete
                    val number = ++counter
                    var title = channel.getString("name");
                    // Only the first listed region is used, so a channel listed under several
                    // regions shows in just one folder.
                    var groupId = channel.getJSONArray("regions").getString(0);
                    // The stream address is built from the channel's key rather than read from the
                    // document.
                    var url = "https://jmp2.uk/plex-" + it.toString() + ".m3u8";
                    var logo: String = "";
                    try {
                        if(!channel.isNull("logo")) {
                            logo = channel.getString("logo");
                        }
                    }
                    catch(e: Exception) {}

                    channelItem.put("type", "webcast");
                    channelItem.put("id", it.toString());
                    channelItem.put("num", number);
                    channelItem.put("title", title);
                    channelItem.put("group", groupId.lowercase());
                    channelItem.put("plot", "");
                    channelItem.put("icon", logo);
                    channelItem.put("genreId", groupId.lowercase());
                    channelItem.put("url", url);
                    channelItem.put("isHls", true);
                    // This throws when no folder exists for the group, and the channel is then
                    // skipped before it reaches channels. The headers object is the folder's own
                    // and is shared by all of that folder's channels.
                    channelItem.put("headers", groupMap.getJSONObject(groupId.lowercase()).getJSONObject("headers"));

                    channels.add(channelItem);

                    var regionFolder = groupMap.getJSONObject(groupId.lowercase());
                    var regionChannels = regionFolder.get("list") as ArrayList<JSONObject>
                    regionChannels.add(channelItem)
                }
                catch (e: Exception) {
                    return@forEach
                }
            }

            // folder list
            var foldersList = ArrayList<JSONObject>()
            // Folders come in groupMap key order, and only those that received at least one
            // channel are listed.
            groupMap.keys().forEach {
                try {
                    var folderChannels = groupMap.getJSONObject(it).get("list") as ArrayList<JSONObject>
                    if(folderChannels.size > 0) {
                        folders.add(groupMap.getJSONObject(it))
                        foldersList.add(groupMap.getJSONObject(it))
                    }
                }
                catch (e: Exception) {

                }
            }

            // The summary folder holds the same region folder objects and goes first in folders.
            // It is put into groupMap only after the loop above, so it never lists itself.
            if(foldersList.size > 0) {
                val folder = JSONObject()
                folder.put("type", "folder")
                folder.put("title", SboxApplication.appContext.resources.getString(R.string.regions))
                folder.put("groupId", "*Regions")
                folder.put("plugin", "Plex TV")
                folder.put("list", foldersList)
                folders.add(0, folder)
                groupMap.put("*Regions", folder)
            }
        } catch (e: Exception) {
            return
        }
    }

    override fun getName(): String {
        return "Plex TV"
    }

    override fun getIconResId(): Int {
        return R.drawable.plextv
    }
}
