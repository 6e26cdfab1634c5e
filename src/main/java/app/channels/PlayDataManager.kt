package app.channels

import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.database.PlayData
import app.sbox.leanback.catchontv.database.PlayDatabaase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale
import org.json.JSONObject

/**
 * Caches play records per type key, then per lowercased media id; the inner values are PlayData
 * objects held in JSONObjects, not JSON text.
 */
class PlayDataManager {
    private val dataMap = JSONObject()

    companion object {
        @Volatile
        private var instance: PlayDataManager? = null

        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        fun getInstance(): PlayDataManager {
            val instance1 = instance
            if (instance1 != null) {
                return instance1
            }
            synchronized(this) {
                val instance2 = instance
                if (instance2 != null) {
                    return instance2
                }
                val instance3 = PlayDataManager()
                instance = instance3
                return instance3
            }
        }
    }

    @Suppress("LocalVariableName")
    fun getPlayInfo(contents: JSONObject, all: Boolean): JSONObject {
        try {
            val type = contents.getString("type").lowercase()
            val st = try {
                if (contents.isNull("xtKey")) {
                    ""
                } else {
                    contents.getString("xtKey")
                }
            } catch (e: Exception) {
                ""
            }.lowercase()
            // "movie" and "series" add nothing to the key, so type "xtseries" with xtKey "movie"
            // maps to "xtseries", while xtKey "abc" maps to "xtseriesabc".
            val fullType = type + if (st == "movie" || st == "series") "" else st
            val id = contents.getString("id").lowercase()
            // Throws when the type was never loaded or the id is absent, and the outer catch then
            // returns an empty object.
            val jo = dataMap.getJSONObject(fullType)
            val playData = jo.get(id) as PlayData
            // Any parse failure, including a null value, also ends in the empty result.
            val result = JSONObject(playData.value ?: "")
            // With all false, the episode cache is left as it was.
            if (!all) return result
            if (type.startsWith("xtseries", true)) {
                // Cache the series' episodes; failures here still return the series info
                try {
                    val epMap = result.getJSONObject("epMap")
                    val infoType = "xtepisode" + if (st == "movie" || st == "series") "" else st
                    val infoJo = JSONObject()
                    val it = epMap.keys()
                    while (it.hasNext()) {
                        val key = it.next()
                        val info = epMap.getJSONObject(key)
                        val value = info.toString()
                        // Episode entries are cached only in memory with id 0; nothing here writes
                        // them to the database.
                        infoJo.put(key, PlayData(0,infoType, key, value))
                    }
                    // An empty epMap leaves any existing episode cache for this type in place.
                    if (infoJo.length() > 0) dataMap.put(infoType, infoJo)
                } catch (e: Exception) {
                }
            }
            return result
        } catch (e: Exception) {
            return JSONObject()
        }
    }

    @Suppress("LocalVariableName")
    fun loadPlayDataToCache(paramString: String): Any {
        try {
            // Runs the DAO query on the calling thread.
            val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
            val type = paramString.lowercase(Locale.ROOT)
            val list = dao.getByType(type)
            val playJo = JSONObject()
            list.forEach {
                playJo.put(it.mediaId, it)
            }
            // When no rows match, the type key stays absent, so getPlayInfo for it returns an
            // empty object.
            if (playJo.length() > 0) dataMap.put(paramString.lowercase(Locale.ROOT), playJo)
        } catch (e: Exception) {
        }
        // Returns Unit on both success and failure, so callers cannot tell whether a load failed.
        return Unit
    }

    @Suppress("LocalVariableName")
    fun updatePlayData(contents: JSONObject, data: JSONObject) {
        try {
            val type = contents.getString("type").lowercase()
            val st = try {
                if (contents.isNull("xtKey")) {
                    ""
                } else {
                    contents.getString("xtKey")
                }
            } catch (e: Exception) {
                ""
            }.lowercase(Locale.ROOT)
            val newType = type + (if (st == "movie" || st == "series") "" else st)
            val id = contents.getString("id").lowercase()
            var info = JSONObject()
            // The check ignores case, so a lowercased "xtepisode" type still matches.
            if (type.contains("xtEpisode", true)) {
                val newType2 = "xtseries" + (if (st == "movie" || st == "series") "" else st)
                if (dataMap.has(newType2)) {
                    info = dataMap.getJSONObject(newType2)
                } else {
                    dataMap.put(newType2, info)
                }
                // seriesId is not lowercased, unlike id, so series ids must already be in the
                // cached case.
                val semid = contents.getString("seriesId")
                if (info.has(semid)) {
                    val playData = info.get(semid) as PlayData
                    val result = JSONObject(playData.value ?: "")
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
                    // The episode's data replaces any earlier entry for the same id, and the
                    // series keeps only the last episode's p, d, season and epId.
                    epMap.put(id, data)
                    // The cached object is changed before the background write runs, so readers
                    // see the new value at once.
                    playData.value = result.toString()
                    // This coroutine is fire-and-forget; a failed database write is not reported
                    // and the cache stays updated.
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
                    val playData = PlayData(0,newType2, semid, result.toString())
                    info.put(semid, playData)
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
                        // The new row id is assigned later, so an update issued before the insert
                        // completes still carries id 0.
                        playData.id = dao.insert(playData)
                    }
                }
                val type3 = type + if (st == "movie" || st == "series") "" else st
                if (dataMap.has(type3)) {
                    info = dataMap.getJSONObject(type3)
                } else {
                    info = JSONObject()
                    dataMap.put(type3, info)
                }
                // Each episode is cached in memory under its own type, replacing the entry in
                // place, and is never persisted itself.
                info.put(id, PlayData(0,type3, id, data.toString()))
            } else {
                if (dataMap.has(newType)) {
                    info = dataMap.getJSONObject(newType)
                } else {
                    dataMap.put(newType, info)
                }
                if (info.has(id)) {
                    val playData = info.get(id) as PlayData
                    playData.value=data.toString()
                    CoroutineScope(Dispatchers.IO).launch {
                        val dao = PlayDatabaase.Companion.getInstance(SboxApplication.appContext).getPlayDataDao()
                        dao.update(playData)
                    }
                } else {
                    val playData = PlayData(0,newType, id, data.toString())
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
