/*
 * Holds the state shared by the channel service as one process-wide instance. NetworkViewModel
 * starts ChannelMonitoringLoop, which reads businessUnit and clientStatEnabled, drains clientInfo
 * and writes channelMap. addClientInfo fills clientInfo from playback under lock, and PlayLogModel
 * queues error logs that PlayLogFlushLoop sends. sendExit unregisters networkCallback, so that
 * field must be assigned first; otherwise the lateinit access throws, the catch swallows it, and
 * the exit call and service stop are skipped.
 */
package app.channels

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.npt.Secure5Service
import app.sbox.leanback.catchontv.SboxApplication
import com.synedor.goblin.GoblinHooks
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class GoblinManager {
    /**
     * Queues error reports until PlayLogFlushLoop sends them; job holds that loop and is replaced
     * by ChannelMonitoringLoop each time it reads a new interval.
     */
    inner class PlayLogModel : ViewModel() {
        var pendingLogs = CopyOnWriteArrayList<JSONObject>()  // Thread-safe
        var job: Job? = null

        fun addErrorLog(chId: String, dsn: String, type: Int, msg: String) {
            val log = JSONObject()
            log.put("ch_id", chId)
            log.put("dsn", dsn)
            log.put("type", type)
            val date = Date()
            // Wall-clock time in milliseconds since the epoch.
            log.put("time", date.time)
            try {
                // An empty msg leaves the key out of the entry.
                if(!msg.isEmpty()) log.put("msg", msg)
            } catch (e: Exception) {

            }
            pendingLogs.add(log)
        }
    }
    companion object {

        @Volatile  // Ensures visibility across threads
        private var INSTANCE: GoblinManager? = null

        @JvmStatic
        fun getInstance(): GoblinManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GoblinManager().also { INSTANCE = it }
            }
        }
    }

    /**
     * Discards every verbose, debug and info message by returning 0.
     */
    class SilentLogger : GoblinHooks.Logger {
        override fun verbose(tag : String, msg : String) : Int { return 0 }
        override fun debug(tag : String, msg : String) : Int { return 0 }
        override fun info(tag : String, msg : String) : Int { return 0 }
    }

    inner class NetworkViewModel : ViewModel() {
        var job: Job? = null

        /**
         * Notes whether a network is up and starts ChannelMonitoringLoop, unless it is running.
         */
        fun startEventLoop() {
            val connectivityManager = SboxApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null activeNetworkInfo counts as not connected; the flag is refreshed even when
            // the loop is already running.
            connected = connectivityManager.activeNetworkInfo?.isConnected == true
            if (job?.isActive == true) return
            job = viewModelScope.launch(Dispatchers.IO) {
                with(ChannelMonitoringLoop) { start(this@GoblinManager) }
            }
        }
    }

    lateinit var networkCallback: ConnectivityManager.NetworkCallback
    var connected = false
    val networkState = NetworkViewModel()
    val playLogModel = PlayLogModel()
    var channelMap = JSONObject()
    var localChannels = JSONObject()
    var clientInfo = JSONObject()
    var businessUnit = ""
    var deviceSn = ""
    var reportingPaused = false
    /** p2p_on of the startup data: playback may take a channel from a peer. */
    var p2pOn = false
    var tr5 = false
    var forceP2P = false
    /** Who sends the playing stream: "(Server)" or "(P2P) [DSN : ...]". */
    var senderId = ""
    var waitAfterHp = 300
    val logger = SilentLogger()
    var clientStatEnabled = false
    var reportIntervalSec = 5 * 60

    fun sendExit() {
        try {
            val connectivityManager = SboxApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(networkCallback)
            val json = JSONObject()
            json.put("function", "goblin.exit")
            json.put("bu", businessUnit)
            json.put("app", "catchontv")
            val payload = json.toString()
            SboxNative.getInstance().sboxJniCall(payload)
            Secure5Service.stop()
        } catch (e: Exception) {

        }

    }

    /**
     * Guards clientInfo between addClientInfo and the drain in ChannelMonitoringLoop, which swaps
     * in an empty object under the same lock.
     */
    val lock = ReentrantLock()

    fun addClientInfo(url: String, rx: Double, rxa: Double, elapsedRealtime: Long, playbackState: Int) {
        val item = JSONObject().apply {
            put("rx", rx)
            put("rxa", rxa)
            // elapsedRealtime is in milliseconds; ts is whole seconds, e.g. 123456 gives 123.
            put("ts", elapsedRealtime / 1000L)
            put("state", playbackState)
        }

        // Each call launches in a new IO scope, so the caller does not wait for the lock held by
        // the monitoring loop.
        CoroutineScope(Dispatchers.IO).launch {
            lock.withLock {
                // The first sample for a url finds no array and starts a new one; later samples
                // append to it.
                val contentArray = try {
                    clientInfo.getJSONArray(url)
                } catch (e: Exception) {
                    JSONArray() // fallback
                }

                contentArray.put(item)
                clientInfo.put(url, contentArray)
            }
        }
    }

    /**
     * A stream that comes from a peer (a peer:// url) is buffered longer after a stall.
     */
    fun isPrebufferTarget(contents: JSONObject) = contents.optString("url").startsWith("peer://")
}
