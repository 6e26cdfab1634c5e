/*
 * Supplies ALPN and session-ticket handling for Conscrypt sockets. The companion FACTORY lets a
 * deferred adapter choose this adapter when Conscrypt's platform is available and the socket
 * belongs to Conscrypt. Each method then checks the socket again, and for any other socket it does
 * nothing or returns null.
 */
package app.tls

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

/**
 * Socket adapter for Conscrypt sockets.
 */
class ConscryptSocketAdapter : SocketAdapter {
  companion object {
    val FACTORY = object : DeferredSocketAdapter.Factory {
      override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return okhttp3.internal.platform.ConscryptPlatform.isSupported
            && Conscrypt.isConscrypt(sslSocket)
      }

      override fun create(sslSocket: SSLSocket): SocketAdapter =
        ConscryptSocketAdapter()
    }
  }

  override fun isSupported(): Boolean {
    return okhttp3.internal.platform.ConscryptPlatform.isSupported
  }

  override fun matchesSocket(socket: SSLSocket): Boolean = Conscrypt.isConscrypt(socket)

  override fun getSelectedProtocol(socket: SSLSocket): String? {
    // A non-Conscrypt socket yields null, which means no protocol is known.
    return if (!matchesSocket(socket)) null else Conscrypt.getApplicationProtocol(socket)
  }

  override fun configureTlsExtensions(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    if (matchesSocket(socket)) {
      // Session tickets are enabled together with the protocol list, and only on matching sockets.
      Conscrypt.setUseSessionTickets(socket, true)
      // The Protocol values are turned into ALPN name strings before they are handed to Conscrypt.
      Conscrypt.setApplicationProtocols(socket, Platform.alpnProtocolNames(protocols).toTypedArray())
    }
  }
}
