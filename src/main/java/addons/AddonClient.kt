package addons

import http.SboxHttpClient
import j2.JsonUtils
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Client of an addon service (a video channel source) at baseUrl. A request is a JSON object:
 * {"type":"videos"}, {"type":"playlists"}, {"type":"search","query":...}, the "nextPage" object of
 * an earlier answer, or {"type":"resolve","id":...}. It goes to the service as the "q" parameter,
 * with the key applied, and the service answers {"list":[...],"nextPage":{...}} or, for resolve,
 * the playable item. Each listed item is handed back with "addon" set to this client.
 */
class AddonClient(val baseUrl: String) {
    private var key = ""

    fun applyKey(key: String) {
        this.key = key
    }

    fun request(params: JSONObject): JSONObject {
        // Copies params through its JSON text, so adding the key never changes the caller's
        // object.
        val query = JSONObject(params.toString())
        if (key.isNotEmpty()) query.put("key", key)
        // Uses "&" when baseUrl already has a query string; the whole request is URL-encoded as
        // the one "q" value.
        val url = baseUrl + (if (baseUrl.contains("?")) "&" else "?") + "q=" + URLEncoder.encode(query.toString(), "UTF-8")
        val response = JSONObject(SboxHttpClient.factory.getInstance().fetchResponse(JsonUtils.singleJson("url", url)))
        // An answer without a "list" array, such as a resolve answer, is returned as it came.
        val array = response.optJSONArray("list") ?: return response
        val list = ArrayList<JSONObject>()
        // put returns the same item, so each listed object is changed in place.
        for (i in 0 until array.length()) list.add(array.getJSONObject(i).put("addon", this))
        // "list" then holds an ArrayList, not a JSONArray, and readers cast it back to ArrayList.
        return response.put("list", list)
    }

    /** request for the JSON text of a row's or page's url. */
    fun fetch(url: String): JSONObject = request(JSONObject(url))

    fun resolve(contents: JSONObject): JSONObject = request(JsonUtils.singleJson("type", "resolve").put("id", contents.optString("id")))
}
