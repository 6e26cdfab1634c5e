/*
 * Supplies ALPN handling for BouncyCastle JSSE sockets. The companion FACTORY lets a deferred
 * adapter choose this adapter when the BouncyCastle platform is available and the socket is a
 * BCSSLSocket. The adapter then writes protocol names into the socket's parameters and reads back
 * the negotiated protocol.
 */
package app.tls

import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

/**
 * Socket adapter for BouncyCastle's [BCSSLSocket].
 */
class BouncyCastleSocketAdapter : SocketAdapter {
  companion object {
    val FACTORY = object : DeferredSocketAdapter.Factory {
      // Both conditions must hold: the BouncyCastle provider must be usable, and the socket must
      // be its own type.
      override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return okhttp3.internal.platform.BouncyCastlePlatform.isSupported
            && (sslSocket is BCSSLSocket)
      }

      override fun create(sslSocket: SSLSocket): SocketAdapter =
        BouncyCastleSocketAdapter()
    }
  }

  override fun isSupported(): Boolean {
    return okhttp3.internal.platform.BouncyCastlePlatform.isSupported
  }

  override fun matchesSocket(socket: SSLSocket): Boolean = socket is BCSSLSocket

  override fun getSelectedProtocol(socket: SSLSocket): String? {
    // Callers must pass a socket for which matchesSocket is true, or this cast throws
    // ClassCastException.
    val tlsSocket = socket as BCSSLSocket
    val alpnResult: String? = tlsSocket.applicationProtocol
    // Null and empty both mean no protocol was agreed, and both are returned as null.
    if (alpnResult.isNullOrEmpty()) return null
    return alpnResult
  }

  override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    // Other socket types are skipped rather than cast, so this call never throws
    // ClassCastException.
    if (!matchesSocket(socket)) return

    val tlsSocket = socket as BCSSLSocket
    // The whole parameter set is written back, so settings other than the protocol list keep their
    // current values.
    val parameters = tlsSocket.getParameters()
    parameters.applicationProtocols = Platform.alpnProtocolNames(protocols).toTypedArray()
    tlsSocket.setParameters(parameters)
  }
}
