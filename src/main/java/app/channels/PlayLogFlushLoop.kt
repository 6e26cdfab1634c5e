/*
 * Sends the error logs queued in PlayLogModel to the native layer as one goblin.errorReport call,
 * then waits delayMin minutes (10 gives 600000 ms). The queue is cleared before sending and the
 * reply is not read, so logs from a call that throws are not sent again.
 */
package app.channels

import com.synedor.leanback.utils.SboxNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

object PlayLogFlushLoop {
suspend fun CoroutineScope.start(goblinManager: GoblinManager, playLogModel: GoblinManager.PlayLogModel, delayMin: Int) {
    while(isActive) {
        if (playLogModel.pendingLogs.isNotEmpty()) {
            val logArray = JSONArray()
            for (log in playLogModel.pendingLogs) logArray.put(log)
            playLogModel.pendingLogs.clear()
            try {
                val json = JSONObject()
                json.put("function", "goblin.errorReport")
                json.put("bu", goblinManager.businessUnit)
                json.put("app", "catchontv")
                json.put("logs", logArray)
                val payload = json.toString()
                val reply = SboxNative.getInstance().sboxJniCall(payload)
            } catch (e: Exception) {

            }
        }
        delay(delayMin.toLong() * 60 * 1000)
    }
}
}
