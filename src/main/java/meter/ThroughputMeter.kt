package meter

import android.os.SystemClock

/**
 * Measures the bytes the media data sources deliver: once a second it reports the rate of the
 * last second and the average rate since the first byte, both in bytes per second.
 */
class ThroughputMeter(private val listener: Listener) {
    fun interface Listener {
        fun onPositionChanged(receivedBytes: Long, averageBytes: Double)
    }

    private var startMs = 0L
    private var windowStartMs = 0L
    private var windowBytes = 0L
    private var totalBytes = 0L

    /**
     * Synchronized so the counters and the report stay consistent when calls come from different
     * threads.
     */
    @Synchronized
    fun add(bytes: Long) {
        val now = SystemClock.elapsedRealtime()
        // startMs of 0 marks that no bytes have arrived yet. The first call starts both the run
        // and the window.
        if (startMs == 0L) {
            startMs = now
            windowStartMs = now
        }
        windowBytes += bytes
        totalBytes += bytes
        val elapsed = now - windowStartMs
        // Reports at most once per second. For example, 250 000 bytes over 1 250 ms gives 200 000
        // bytes per second.
        if (elapsed >= 1000) {
            // Here the window start is never earlier than startMs, so the average's divisor is at
            // least 1000.
            listener.onPositionChanged(windowBytes * 1000 / elapsed, totalBytes * 1000.0 / (now - startMs))
            windowStartMs = now
            windowBytes = 0L
        }
    }
}
