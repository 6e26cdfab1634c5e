package peer

import android.os.SystemClock
import goblin.net.Clock

/** The clock the goblin data sources time their statistics and read deadlines with. */
class UptimeClock : Clock {
    /**
     * uptimeMillis stops while the device is in deep sleep, unlike elapsedRealtime.
     */
    override fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
