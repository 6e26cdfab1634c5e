package app.sbox.leanback.catchontv

import meter.ThroughputMeter

/**
 * Listener that passes the reported byte counts to the [PlayerActivity].
 */
class ThroughputListener(private val activity: PlayerActivity) : ThroughputMeter.Listener {
    /**
     * Counts are stored exactly as reported, with no conversion here.
     */
    override fun onPositionChanged(receivedBytes: Long, averageBytes: Double) {
        // The activity's fields are overwritten with each report, so only the latest counts are
        // kept.
        activity.receivedBytes = receivedBytes
        activity.averageBytes = averageBytes
    }
}
