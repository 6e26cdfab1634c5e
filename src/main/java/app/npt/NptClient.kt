package app.npt

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/**
 * The binding to SecurexService, whose bridge joins NPT callers to this machine's stream server.
 * ready turns true once the service is bound.
 */
object NptClient {
    interface Bridge {
        fun setServerHost(host: String)
        fun connectTo(port: Int)
        fun resetConnections()
        fun getConnectionCount(): Int
    }

    @Volatile
    var ready = false

    @Volatile
    var bridge: Bridge? = null

    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder that is not a Bridge leaves bridge null and ready false.
            bridge = service as? Bridge
            ready = bridge != null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // ready is set after bridge and cleared before it, yet callers still have to
            // null-check bridge.
            ready = false
            bridge = null
        }
    }
}
