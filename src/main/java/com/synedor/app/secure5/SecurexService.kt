package com.synedor.app.secure5

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import app.npt.NptClient
import com.synedor.secure5.SecurexNative
import server.StreamServer

/**
 * The bound service behind NptClient.bridge: the securex native bridge carries NPT callers, given
 * by their punched ports, to this machine's stream server.
 */
class SecurexService : Service() {
    private val securex = SecurexNative.companion.instance

    private val bridge = object : Binder(), NptClient.Bridge {
        override fun setServerHost(host: String) {
            // Only one host is passed per call. The local side is always the loopback address at
            // StreamServer.PORT.
            securex.start(arrayOf(host), "127.0.0.1:" + StreamServer.PORT)
        }

        override fun connectTo(port: Int) {
            securex.add(port)
        }

        override fun resetConnections() {
            securex.reset()
        }

        override fun getConnectionCount() = securex.count()
    }

    /**
     * Every client gets this same binder, so all callers share one set of connections.
     */
    override fun onBind(intent: Intent): IBinder = bridge

    override fun onDestroy() {
        // The native bridge is stopped before super.onDestroy, so its connections end with the
        // service.
        securex.stop()
        super.onDestroy()
    }
}
