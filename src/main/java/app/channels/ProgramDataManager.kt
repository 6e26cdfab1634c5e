/*
 * Keeps per-channel programme guide data on disk and in memory. A background loop in
 * EpgUpdateViewModel walks channel ids, reads each channel's gzip JSON file under filesDir/epg2,
 * and rewrites that file with data from ContentsManager when the stored expiry has passed or no
 * future program is left. Expiry times live per epgId in epgConfig, which is loaded from
 * epgConf2.dat when the singleton is first built and saved after each successful download. Ids
 * taken from priorityChannelIds also refresh programCache and notify both listener lists on the
 * main thread, while getProgramsAfter serves reads from that cache and fills it from the file on a
 * miss.
 */
package app.channels

import androidx.lifecycle.ViewModel
import app.sbox.leanback.catchontv.SboxApplication
import app.util.collect.Gzip
import app.sbox.leanback.catchontv.manager.AlarmManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.apache.commons.io.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class ProgramDataManager {

    // Keeps the EPG files of all channels up to date in the background
    inner class EpgUpdateViewModel : ViewModel() {
        /**
         * Ids waiting for a regular refresh; start() fills this queue, and the loop takes one id
         * per pass, but only once priorityChannelIds is empty.
         */
        private val pendingChannelIds = LinkedBlockingQueue<String>()
        /**
         * Ids in this queue are served before any pending id, and their programs also reach
         * programCache and the listeners; as a LinkedBlockingQueue it can be fed from another
         * thread while the IO loop polls it.
         */
        @JvmField
        val priorityChannelIds = LinkedBlockingQueue<String>()
        
        /**
         * Holds the loop coroutine launched by start(); cancelling it makes isActive false, which
         * ends the loop after the current update.
         */
        var job: Job? = null

        /**
         * Refreshes one channel; every failure, including an unknown channel id or a non-numeric
         * config value, is swallowed by the outer catch, so the loop simply moves on to the next
         * id.
         */
        suspend fun updateEpgs(chId: String, isPriority: Boolean) {
            try {
                val channel = ChannelList.getInstance().channelsById.getJSONObject(chId)
                val epgId = try { if(!channel.isNull("epgId")) channel.getString("epgId") else null } catch (t: Exception) { null }
                if (epgId.isNullOrEmpty()) return

                val startTime: Long = Date().time
                val app = SboxApplication.appContext
                val path = app.filesDir.absolutePath + "/epg2/" + epgId
                val file = File(path)

                // The stored value is the time after which the data counts as stale, so a missing
                // entry read as "0" always makes needUpdate true.
                val lastUpdateStr = try { if (!epgConfig.isNull(epgId)) epgConfig.getString(epgId) else "0" } catch (t: Exception) { "0" }
                val lastUpdateTime = lastUpdateStr.toLong()
                val needUpdate = lastUpdateTime < startTime

                // Starts as the programs in the existing file that have not yet ended, and is
                // replaced by the parsed download if one happens.
                var progs = ArrayList<JSONObject>()
                
                if (file.exists()) {
                    val buffer = FileUtils.readFileToByteArray(file)
                    var text: String
                    try {
                        // Files written here are gzip-compressed, but if decompression throws, the
                        // bytes are read as plain UTF-8 JSON.
                        text = Gzip.decompress(buffer)
                    } catch (e: Exception) {
                        text = String(buffer, Charsets.UTF_8)
                    }
                    val epg = JSONObject(text)
                    val progArray = try { if(!epg.isNull("progs")) epg.getJSONArray("progs") else null } catch (t: Exception) { null }
                    if (progArray == null || progArray.length() == 0) return
                    
                    val now = Date().time
                    
                    // A program without a numeric endUtcMs is skipped by the empty catch, as is
                    // any program that has already ended.
                    for (i in 0 until progArray.length()) {
                        try {
                            val prog = progArray.getJSONObject(i)
                            val endUtc = prog.getLong("endUtcMs")
                            if (endUtc > now) progs.add(prog)
                        } catch (e: Exception) {}
                    }
                }

                // A download happens when the expiry has passed or every stored program has ended;
                // for example, a file whose last program ended an hour ago is refetched even if
                // its expiry is still hours away.
                if (needUpdate || progs.size == 0) {
                    val epg = ContentsManager.getInstance().fetchEpg(epgId)
                    if (epg.length() == 0) {
                        // An empty reply leaves the file and config unchanged, and the pause holds
                        // the IO loop for 500 ms before it polls the next id.
                        delay(500)
                        return
                    }
                    val progArray = try { if(!epg.isNull("progs")) epg.getJSONArray("progs") else null } catch (t: Exception) { null }
                    if (progArray == null || progArray.length() == 0) {
                        delay(500)
                        return
                    }

                    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    val utcFormat = SimpleDateFormat("yyyyMMddHHmmss Z")
                    utcFormat.calendar = utc
                    
                    // Each prog is the instance held inside epg's array, so the put calls below
                    // also land in the JSON written to the file, which is where the file-read path
                    // gets its endUtcMs values.
                    progs = ArrayList()
                    for (i in 0 until progArray.length()) {
                        val prog = progArray.getJSONObject(i)
                        try {
                            // A missing start or stop falls back to "0", which the pattern cannot
                            // parse, so the resulting ParseException skips that program.
                            val startUtcStr = try { if(!prog.isNull("start")) prog.getString("start") else "0" } catch(t:Exception){"0"}
                            utc.time = utcFormat.parse(startUtcStr)
                            val startUtcMs = utc.time.time
                            if (startUtcMs == 0L) continue

                            val endUtcStr = try { if(!prog.isNull("stop")) prog.getString("stop") else "0" } catch(t:Exception){"0"}
                            utc.time = utcFormat.parse(endUtcStr)
                            val endUtcMs = utc.time.time
                            if (endUtcMs == 0L) continue

                            prog.put("startUtcMs", startUtcMs)
                            prog.put("endUtcMs", endUtcMs)
                            prog.put("channelId", chId)
                            progs.add(prog)
                        } catch (e: Exception) {
                            continue
                        }
                    }

                    // Only a download with at least one valid program is saved; otherwise the old
                    // file and expiry stay as they were.
                    if (progs.size > 0) {
                        epg.put("chId", chId)
                        try {
                            // A write failure is ignored, and the expiry below is still advanced.
                            FileUtils.writeByteArrayToFile(file, Gzip.compress(epg.toString()))
                        } catch (e: Exception) {}

                        // The downloaded EPG stays valid for one day
                        val next = Calendar.getInstance()
                        next.time = Date()
                        next.add(Calendar.DATE, 1)
                        epgConfig.put(epgId, next.time.time.toString())
                        saveEpgConfig(this@ProgramDataManager)
                    }
                }
                
                // Only priority updates replace the in-memory list, even when progs came from the
                // file without a download; a regular update only refreshes the file and the
                // expiry.
                if (progs.size > 0 && isPriority) {
                    programCache.put(chId, progs)
                    CoroutineScope(Dispatchers.Main).launch {
                         // Notify update
                         for (listener in channelListeners) {
                             listener.onChannelUpdated(chId)
                         }
                         for (listener in listeners) {
                             listener.onProgramsUpdated(chId, progs)
                         }
                         
                         // Handle Reminder
                         val player = SboxApplication.playerActivity!!
                         val epgFragment = player.epgFragment!!
                         // Alarms are refreshed only while the EPG fragment is visible.
                         if (epgFragment.isVisible()) {
                             try {
                                 // A program of this channel with an alarm is added again from
                                 // the new data, which replaces its pending work.
                                 val alarms = AlarmManager.getInstance()
                                 for (prog in progs) {
                                     // Failures are swallowed per program, so one bad entry does
                                     // not stop the others.
                                     try { if (alarms.hasAlarm(prog)) alarms.addAlarm(prog) } catch (e: Exception) {}
                                 }
                             } catch (e: Exception) {}
                         }
                    }
                }
            } catch (e: Exception) { }
        }

        // Updates priority channels first, then all others; refills the queue once a day
        fun start() {
            // File reads, downloads and delays all run on this one IO coroutine, so channels are
            // updated one at a time.
            job = CoroutineScope(Dispatchers.IO).launch {
                // The first pass queues allChannels, while later refills below use the channels
                // list.
                ChannelList.getInstance().allChannels.forEach {
                    try {
                        val chId = it.getString("id")
                        pendingChannelIds.add(chId)
                    } catch(e:Exception){}
                }
                // Zero makes the first moment both queues are empty trigger a refill.
                var nextRefillTime: Long = 0

                while (isActive) {
                    // The priority queue is checked again on every pass, so a newly added priority
                    // id is taken before any remaining pending id.
                    var chId = priorityChannelIds.poll()
                    var isPriority = true
                    if (chId == null) {
                        isPriority = false
                        chId = pendingChannelIds.poll()
                    }
                    if (chId != null) {
                        updateEpgs(chId, isPriority)
                    } else {
                        // The pending queue is rebuilt at most once a day, and the next refill is
                        // set one day ahead; otherwise the loop idles in 500 ms steps until an id
                        // arrives.
                        if (nextRefillTime < Date().time) {
                            val next = Calendar.getInstance()
                            next.time = Date()
                            next.add(Calendar.DATE, 1)
                            nextRefillTime = next.time.time
                            pendingChannelIds.clear()
                            ChannelList.getInstance().channels.forEach {
                                try { pendingChannelIds.add(it.getString("id")) } catch(e:Exception){}
                            }
                        }
                        delay(500)
                    }
                }
            }
        }
    }

    /**
     * Maps each epgId to a string of epoch milliseconds after which that EPG is stale;
     * loadEpgConfig sets it, and the private setter keeps other code from replacing it.
     */
    lateinit var epgConfig: JSONObject
        private set
    
    /**
     * updateEpgs iterates both listener lists on the main thread.
     */
    val listeners = ArrayList<ProgramDataListener>()
    @JvmField
    val channelListeners = ArrayList<ChannelUpdateListener>()

    interface ProgramDataListener {
        fun onProgramsUpdated(channelId: String, programs: ArrayList<JSONObject>)
    }
    
    interface ChannelUpdateListener {
        fun onChannelUpdated(chId: String)
    }

    // Programs per channel id
    @JvmField
    var programCache = JSONObject()

    /**
     * Created together with the manager; nothing is refreshed until start() is called on it.
     */
    @JvmField
    val updateViewModel = EpgUpdateViewModel()

    companion object {
        @Volatile
        private var inst: ProgramDataManager? = null
        
        fun getInstance(): ProgramDataManager {
             // Double-checked locking on the @Volatile field means only the first caller builds
             // the instance.
             return inst ?: synchronized(this) {
                 inst ?: ProgramDataManager().also {
                     inst = it
                     // The config is read from disk only here; later changes are made in memory
                     // and written back by saveEpgConfig.
                     loadEpgConfig(it)
                 }
             }
        }
        
        private fun loadEpgConfig(instance: ProgramDataManager): Boolean {
            val app = SboxApplication.appContext
            val oldPath = app.filesDir.absolutePath + "/epgConf.dat"
            val oldFile = File(oldPath)
            // Any epgConf.dat file is deleted; only epgConf2.dat is read.
            try { oldFile.delete() } catch (e: Exception) {}
            
            val confPath = app.filesDir.absolutePath + "/epgConf2.dat"
            val confFile = File(confPath)
            // A missing or unparsable file gives an empty config, which marks every EPG as stale
            // on its next update.
            instance.epgConfig = if (confFile.exists()) {
                try {
                    JSONObject(FileUtils.readFileToString(confFile, "UTF-8"))
                } catch (e: Exception) {
                    JSONObject()
                }
            } else JSONObject()
            return true
        }

        private fun saveEpgConfig(instance: ProgramDataManager): Boolean {
            val app = SboxApplication.appContext
            val confPath = app.filesDir.absolutePath + "/epgConf2.dat"
            val confFile = File(confPath)
            try {
                // An I/O failure is ignored, and true is still returned.
                FileUtils.writeStringToFile(confFile, instance.epgConfig.toString())
            } catch (e: Exception) {}
            return true
        }
    }
    
    // Returns the programs of a channel ending after the given time, loading them from the EPG file on first use
    fun getProgramsAfter(chId: String, afterUtcMs: Long): ArrayList<JSONObject> {
        // On a cache miss the list comes only from the file; no download is started here.
        if (!programCache.has(chId)) {
            try {
                val channel = ChannelList.getInstance().channelsById.getJSONObject(chId)
                val epgId = try { if(!channel.isNull("epgId")) channel.getString("epgId") else null } catch (t: Exception) { null }
                if (epgId.isNullOrEmpty()) return ArrayList()
                
                val app = SboxApplication.appContext
                val path = app.filesDir.absolutePath + "/epg2/" + epgId
                val file = File(path)
                
                val lastUpdateStr = try { if (!epgConfig.isNull(epgId)) epgConfig.getString(epgId) else "0" } catch (e: Exception) { "0" }
                val lastUpdateTime = lastUpdateStr.toLong()
                val now = Date().time
                
                var epg = JSONObject()
                val list = ArrayList<JSONObject>()
                
                if (file.exists()) {
                    val buffer = FileUtils.readFileToByteArray(file)
                    var text: String
                    try {
                        text = Gzip.decompress(buffer)
                    } catch (e: Exception) {
                        text = String(buffer, Charsets.UTF_8)
                    }
                    epg = JSONObject(text)
                    val progArray = try { if(!epg.isNull("progs")) epg.getJSONArray("progs") else null } catch (t: Exception) { null }
                    // Every early return leaves the cache unset, so the next call reads the file
                    // again.
                    if (progArray == null || progArray.length() == 0) return ArrayList()
                    
                    for (i in 0 until progArray.length()) {
                        list.add(progArray.getJSONObject(i))
                    }
                }
                if (list.size > 0) {
                     // The whole file is cached, ended programs included; filtering happens on
                     // each call below.
                     programCache.put(chId, list)
                } else {
                     return ArrayList()
                }
            } catch (e: Exception) {
                return ArrayList()
            }
        }
        
        // Cache entries are ArrayLists, put either here or by updateEpgs.
        val list = programCache.get(chId) as ArrayList<JSONObject>
        // Keeps programs ending strictly after afterUtcMs: with afterUtcMs 1000, an end of 1000 is
        // dropped and 1001 is kept, and entries without endUtcMs are dropped too.
        return list.filter { try { it.getLong("endUtcMs") > afterUtcMs } catch(e:Exception){false} } as ArrayList<JSONObject>
    }
}
