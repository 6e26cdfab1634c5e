/*
 * Keeps an in-memory cache of playback records in a two-level JSONObject, keyed first by a
 * lowercased type string and then by media id, with PlayData rows as values. loadPlayDataToCache
 * fills one type group from the database. getPlayInfo reads a record back as JSON. updatePlayData
 * changes the cache straight away and writes the change to the database in a coroutine on
 * Dispatchers.IO. The type key joins "type" with "xtKey" unless xtKey is "movie" or "series".
 * Every public method swallows exceptions, so reads return an empty JSONObject and failed writes
 * are silently dropped.
 */
package app.channels

import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.database.PlayData
import app.sbox.leanback.catchontv.database.PlayDatabaase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import org.json.JSONObject

class PlayDataManager {
    /**
     * The values are PlayData objects stored directly, not JSON, so readers must use get and a
     * cast rather than getJSONObject on the inner level.
     */
    private val dataMap = JSONObject()

    companion object {
        @Volatile
        private var instance: PlayDataManager? = null

        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // published instance, and the synchronized recheck stops two threads from creating
        // separate instances.
        fun getInstance(): PlayDataManager {
            val current = instance
            if (current != null) {
                return current
            }
            synchronized(this) {
                val locked = instance
                if (locked != null) {
                    return locked
                }
                val created = PlayDataManager()
                instance = created
                return created
            }
        }
    }

    @Suppress("LocalVariableName")
    fun getPlayInfo(contents: JSONObject, all: Boolean): JSONObject {
        try {
            val type = contents.getString("type").lowercase()
            val xtKey = try {
                if (contents.isNull("xtKey")) {
                    ""
                } else {
                    contents.getString("xtKey")
                }
            } catch (e: Exception) {
                ""
            }.lowercase()
            // For example, type "xtvod" with xtKey "2" gives "xtvod2", while the same type with
            // xtKey "series" stays "xtvod".
            val fullType = type + if (xtKey == "movie" || xtKey == "series") "" else xtKey
            val id = contents.getString("id").lowercase()
            val typeEntries = dataMap.getJSONObject(fullType)
            // A missing group or id throws here, and the outer catch turns that into an empty
            // JSONObject.
            val playData = typeEntries.get(id) as PlayData
            // A null value becomes JSONObject(""), which throws, so the result is also empty.
            val result = JSONObject(playData.value ?: "")
            if (!all) return result
            // With all set, each episode in the series' epMap is also cached as its own record.
            // These records have row id 0 and are never written to the database.
            if (type.startsWith("xtseries", true)) {
                // Cache the series' episodes; failures here still return the series info
                try {
                    val epMap = result.getJSONObject("epMap")
                    val infoType = "xtepisode" + if (xtKey == "movie" || xtKey == "series") "" else xtKey
                    val episodes = JSONObject()
                    val it = epMap.keys()
                    while (it.hasNext()) {
                        val key = it.next()
                        val info = epMap.getJSONObject(key)
                        val value = info.toString()
                        episodes.put(key, PlayData(0,infoType, key, value))
                    }
                    // put replaces the whole episode group, so it then holds only this series'
                    // episodes. An empty epMap leaves the group unchanged.
                    if (episodes.length() > 0) dataMap.put(infoType, episodes)
                } catch (e: Exception) {
                }
            }
            return result
        } catch (e: Exception) {
            return JSONObject()
        }
    }

    @Suppress("LocalVariableName")
    fun loadPlayDataToCache(typeKey: String): Any {
        try {
            val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
            // Locale.ROOT keeps the key the same on every device locale, and the stored group key
            // uses the same lowercasing.
            val type = typeKey.lowercase(Locale.ROOT)
            val list = dao.getByType(type)
            val playJo = JSONObject()
            list.forEach {
                playJo.put(it.mediaId, it)
            }
            // Only a non-empty result replaces the group, so an empty query keeps any earlier
            // cached entries.
            if (playJo.length() > 0) dataMap.put(typeKey.lowercase(Locale.ROOT), playJo)
        } catch (e: Exception) {
        }
        return Unit
    }

    @Suppress("LocalVariableName")
    fun updatePlayData(contents: JSONObject, data: JSONObject) {
        try {
            val type = contents.getString("type").lowercase()
            val xtKey = try {
                if (contents.isNull("xtKey")) {
                    ""
                } else {
                    contents.getString("xtKey")
                }
            } catch (e: Exception) {
                ""
            }.lowercase(Locale.ROOT)
            val fullType = type + (if (xtKey == "movie" || xtKey == "series") "" else xtKey)
            val id = contents.getString("id").lowercase()
            var info = JSONObject()
            // Episode writes update the parent series record, which holds the latest episode and
            // the epMap, and then cache the episode under its own type.
            if (type.contains("xtEpisode", true)) {
                val seriesType = "xtseries" + (if (xtKey == "movie" || xtKey == "series") "" else xtKey)
                if (dataMap.has(seriesType)) {
                    info = dataMap.getJSONObject(seriesType)
                } else {
                    // The new empty group is put in dataMap first, so later puts on info are
                    // visible in the cache.
                    dataMap.put(seriesType, info)
                }
                // seriesId is used exactly as given, without lowercasing, unlike id.
                val seriesId = contents.getString("seriesId")
                if (info.has(seriesId)) {
                    val playData = info.get(seriesId) as PlayData
                    val result = JSONObject(playData.value ?: "")
                    // JSONObject's get throws when a key is missing, and that aborts the whole
                    // update through the outer catch.
                    result.put("p", data["p"])
                    result.put("d", data["d"])
                    result.put("seasonNum", contents["seasonNum"])
                    result.put("epId", id)
                    var epMap = JSONObject()
                    if (result.has("epMap")){
                        epMap = result.getJSONObject("epMap")
                    } else
                    {
                        result.put("epMap", epMap)
                    }
                    epMap.put(id, data)
                    // The cached object is changed before the asynchronous database update, so
                    // reads in the meantime already see the new value.
                    playData.value = result.toString()
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
                        dao.update(playData)
                    }
                }else{
                    val result = JSONObject()
                    result.put("p", data["p"])
                    result.put("d", data["d"])
                    result.put("seasonNum", contents["seasonNum"])
                    result.put("epId", id)
                    val epMap = JSONObject()
                    epMap.put(id, data)
                    result.put("epMap", epMap)
                    val playData = PlayData(0,seriesType, seriesId, result.toString())
                    info.put(seriesId, playData)
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
                        // The row id from insert is stored on the cached object, so a later update
                        // targets that row.
                        playData.id = dao.insert(playData)
                    }
                }
                val episodeType = type + if (xtKey == "movie" || xtKey == "series") "" else xtKey
                if (dataMap.has(episodeType)) {
                    info = dataMap.getJSONObject(episodeType)
                } else {
                    info = JSONObject()
                    dataMap.put(episodeType, info)
                }
                // This episode record lives only in the cache; its data is persisted through the
                // series' epMap.
                info.put(id, PlayData(0,episodeType, id, data.toString()))
            } else {
                if (dataMap.has(fullType)) {
                    info = dataMap.getJSONObject(fullType)
                } else {
                    dataMap.put(fullType, info)
                }
                if (info.has(id)) {
                    val playData = info.get(id) as PlayData
                    // The cached PlayData is changed in place, so the same object also serves as
                    // the row passed to the database update.
                    playData.value=data.toString()
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
                        dao.update(playData)
                    }
                } else {
                    val playData = PlayData(0,fullType, id, data.toString())
                    info.put(id, playData)
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
                        playData.id = dao.insert(playData)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }
}
