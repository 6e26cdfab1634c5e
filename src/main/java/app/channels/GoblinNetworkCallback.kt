package app.channels

import android.net.ConnectivityManager
import android.net.Network
import app.npt.Secure5Service
import kotlin.jvm.internal.Ref

/**
 * Follows the default network. When one is available the channel monitoring loop runs and, given
 * the driver arguments, Secure5Service starts; when it is lost both stop.
 */
class GoblinNetworkCallback(
    private val goblinManager: GoblinManager,
    private val driver: Ref.ObjectRef<Map<String, Any>>
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        goblinManager.networkState.startEventLoop()
        goblinManager.connected = true
        // An empty driver map means the service is not enabled.
        if (driver.element.isNotEmpty()) {
            // driver.element is read at each callback, so a map set after construction takes
            // effect.
            Secure5Service.start(driver.element)
        }
    }

    override fun onLost(network: Network) {
        goblinManager.connected = false
        // job is null if the loop never started, and then nothing is cancelled.
        goblinManager.networkState.job?.cancel()
        // Stops the service even when onAvailable never started it.
        Secure5Service.stop()
    }
}
