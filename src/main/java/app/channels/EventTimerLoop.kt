/*
 * Runs a loop that reports, at each refresh interval, the type and display name of the timer's
 * current play content.
 */
package app.channels

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Periodically reports the current play content of the event timer until the scope is cancelled.
suspend fun CoroutineScope.eventTimerLoop(eventTimer: ContentsManager.EventTimer) {
    // Because step advances before each report, the first report carries step 1 and every later
    // report carries step 2.
    eventTimer.step = 0
    while (isActive) {
        var itemType = "ui"
        var itemName = ""
        when (eventTimer.step) {
            0 -> { eventTimer.step = 1 }
            1 -> { eventTimer.step = 2 }
        }
        try {
            // A null playContent or a missing type lands in the catch, which reports "ui" with an
            // empty name.
            itemType = eventTimer.playContent!!.getString("type").lowercase()
            itemName = eventTimer.playContent!!.let { try { if (it.isNull("title")) "" else it.getString("title") } catch (_: Exception) { "" } }
            // The name falls back from title to name to label, stopping at the first one that is
            // not empty.
            if (itemName.isEmpty()) itemName = eventTimer.playContent!!.let { try { if (it.isNull("name")) "" else it.getString("name") } catch (_: Exception) { "" } }
            if (itemName.isEmpty()) itemName = eventTimer.playContent!!.let { try { if (it.isNull("label")) "" else it.getString("label") } catch (_: Exception) { "" } }
            // For live items the groupId is put in front, for example "g1 | News".
            if (itemType == "live") itemName = eventTimer.playContent!!.getString("groupId") + " | " + itemName
        } catch (_: Exception) {
            itemType = "ui"
            itemName = ""
        }
        // The report runs in a child coroutine on IO, so the loop's timing does not wait for it.
        launch(Dispatchers.IO) {
            ContentsManager.getInstance().reportEvent(eventTimer.step, itemType, itemName)
        }
        delay(ContentsManager.getInstance().refreshIntervalMs)
    }
}
