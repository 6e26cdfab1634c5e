package app.tls

import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import http.Protocol
import platform.Platform

/**
 * Socket adapter for Conscrypt sockets.
 */
class ConscryptSocketAdapter : SocketAdapter {
  companion object {
    val FACTORY = object : DeferredSocketAdapter.Factory {
      override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        // Requires both an available Conscrypt provider and a Conscrypt socket.
        return okhttp3.internal.platform.ConscryptPlatform.isSupported
            && Conscrypt.isConscrypt(sslSocket)
      }

      override fun create(sslSocket: SSLSocket): SocketAdapter =
        ConscryptSocketAdapter()
    }
  }

  override fun isPlatformSupported(): Boolean {
    return okhttp3.internal.platform.ConscryptPlatform.isSupported
  }

  override fun supportsSocket(socket: SSLSocket): Boolean = Conscrypt.isConscrypt(socket)

  override fun getSelectedProtocol(socket: SSLSocket): String? {
    // Non-Conscrypt sockets report no protocol instead of throwing.
    return if (!supportsSocket(socket)) null else Conscrypt.getApplicationProtocol(socket)
  }

  override fun configureProtocols(socket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
    // Other sockets are silently skipped. Session tickets are enabled together with the ALPN list.
    if (supportsSocket(socket)) {
      Conscrypt.setUseSessionTickets(socket, true)
      Conscrypt.setApplicationProtocols(socket, Platform.alpnProtocolNames(protocols).toTypedArray())
    }
  }
}
