/*
 * Handles ALPN and session tickets for sockets that Android's SSLSockets API accepts, on API 29
 * and later. isSupported gates the adapter by API level, and matchesSocket picks the sockets it
 * serves. configureTlsExtensions writes the protocol list into the socket's parameters, and
 * getSelectedProtocol reads back the protocol that was negotiated.
 */
package app.tls

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.SocketAdapter

/**
 * This strategy targets API 29+ using ALPN methods in [SSLSockets].
 */
@SuppressLint("NewApi") // Requires API 29 (see isSupported).
internal class AndroidSocketAdapter : SocketAdapter {
  override fun matchesSocket(socket: SSLSocket): Boolean =
    SSLSockets.isSupportedSocket(socket)

  @SuppressLint("NewApi") // Requires API 29 (see isSupported).
  override fun getSelectedProtocol(socket: SSLSocket): String? {
    val alpnResult: String? = socket.applicationProtocol
    // Null and empty both mean no protocol was agreed, and both are returned as null.
    if (alpnResult.isNullOrEmpty()) return null
    return alpnResult
  }

  override fun isSupported(): Boolean = ApiLevelCheck.isApiLevel29OrNewer()

  @SuppressLint("NewApi") // Requires API 29 (see isSupported).
  @Throws(IOException::class)
  override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    try {
      SSLSockets.setUseSessionTickets(socket, true)
      // The parameters are read, changed and then set back on the socket, so that the new protocol
      // list takes effect.
      val sslParameters = socket.sslParameters
      sslParameters.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
      socket.sslParameters = sslParameters
    } catch (e: IllegalArgumentException) {
      // SSLSockets signals an unsupported socket with IllegalArgumentException, which is rethrown
      // as the IOException this method declares.
      throw IOException("Android internal error", e)
    }
  }

  object ApiLevelCheck {
    /**
     * True only when running on Android at API level 29 (Q) or newer.
     */
    fun isApiLevel29OrNewer(): Boolean =
      if (Platform.isAndroid && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        true
      } else {
        false
      }
  }
}
