/*
 * Polls the native sbox layer for the channel list until the scope is cancelled or a reply carries
 * kill-client. Each cycle drains the client statistics that GoblinManager.addClientInfo collects
 * under the shared lock. When client stats are on, it sends them Base64-encoded with the request.
 * It then applies the reply: it restarts or stops the PlayLogFlushLoop job, updates the stats flag
 * and replaces channelMap on the main thread, and it waits the reply's interval in minutes before
 * the next cycle.
 */
package app.channels

import android.os.Build
import androidx.lifecycle.viewModelScope
import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Base64
import kotlin.concurrent.withLock

object ChannelMonitoringLoop {
/**
 * An extension on CoroutineScope, so isActive and the launch at 109 belong to the caller's scope;
 * cancelling that scope ends the loop at the next delay.
 */
suspend fun CoroutineScope.start(goblinManager: GoblinManager) {
    while(isActive) {
        var clientData = ""
        // Reset every cycle, so a reply without listreq_intv_min waits the default 5 minutes (5 *
        // 60 * 1000 = 300000 ms).
        var listRequestDelayMin : Long = 5
        goblinManager.lock.withLock {
            if(goblinManager.clientInfo.length() > 0) {
                try {
                    val jsonString = goblinManager.clientInfo.toString()
                    val jsonBytes = jsonString.toByteArray()

                    clientData =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Base64.getEncoder().encodeToString(jsonBytes)
                        } else {
                            android.util.Base64.encodeToString(jsonBytes, android.util.Base64.NO_WRAP)
                        }
                } catch (e: Exception) {
                }
                // Runs even when encoding fails, so each cycle takes the buffered stats exactly
                // once; they are dropped when clientStatEnabled is false.
                goblinManager.clientInfo = JSONObject()
            }
        }

        try {
            val json = JSONObject()
            json.put("function", "goblin.getChannels")
            json.put("bu", goblinManager.businessUnit)
            json.put("app", "catchontv")
            if (goblinManager.clientStatEnabled && !clientData.isEmpty()) {
                json.put("data", clientData)
            }
            val payload = json.toString()
            val reply = SboxNative.getInstance().sboxJniCall(payload)
            val response = JSONObject(reply)

            // Commands from Goblin
            try {
                val cmd = response.getString("cmd")
                // break leaves the while loop, so this reply clears the channel map and ends
                // polling for good.
                if(cmd.equals("kill-client")) {
                    goblinManager.channelMap = JSONObject()
                    break
                }
            } catch (e: Exception) {

            }

            var clientStatsIntv = 0
            try {
                clientStatsIntv = response.getInt("client_stat2_intv")
            } catch (e: Exception) {

            }
            val playLogModel = goblinManager.playLogModel
            // A missing or zero interval stops error reporting and discards queued logs; any other
            // value restarts the flush loop, which sends queued logs at once before its first
            // delay.
            if (clientStatsIntv == 0) {
                playLogModel.job?.cancel()
                playLogModel.pendingLogs.clear()
            } else {
                playLogModel.job?.cancel()
                playLogModel.job = playLogModel.viewModelScope.launch(Dispatchers.IO) {
                    with(PlayLogFlushLoop) {
                        this@launch.start(goblinManager, playLogModel, clientStatsIntv)
                    }
                }
            }
            try {
                listRequestDelayMin = response.getLong("listreq_intv_min")
            } catch (e: Exception) {

            }
            // Only a present key changes the flag; a non-boolean value turns it off.
            if(response.has("client_stat")) {
                try {
                    goblinManager.clientStatEnabled = response.getBoolean("client_stat")
                } catch (e: Exception) {
                    goblinManager.clientStatEnabled = false
                }
            }
            val chList = response.getJSONArray("ch_list")
            val map = JSONObject()
            for(i in 0 until chList.length()) {
                try {
                    val chInfo = chList.getJSONObject(i)
                    val chId = chInfo.getString("ch_id")
                    val hash = chInfo.getString("hash")
                    if(hash != null) {
                        if(!hash.isEmpty()) {
                            map.put(hash, true)
                        }
                    }
                } catch (e: Exception) {

                }
            }
            // An empty or unusable ch_list keeps the previous map; entries lacking ch_id or hash,
            // or with an empty hash, are left out.
            if(map.length() > 0) {
                launch(Dispatchers.Main) {
                    goblinManager.channelMap = map
                }
            }
        } catch (e: Exception) {

        }
        delay(listRequestDelayMin * 60 * 1000)
    }
}
}
