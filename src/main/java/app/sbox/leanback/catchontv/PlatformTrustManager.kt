/*
 * Wraps the platform's default X509 trust manager and forwards each client check, server check and
 * accepted-issuer query to it. The delegate is built only on first use.
 */
package app.sbox.leanback.catchontv

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust manager that checks certificates against the platform's default trust store.
 */
class PlatformTrustManager : X509TrustManager {
    /**
     * Built lazily, so any factory failure shows up at the first check rather than at
     * construction.
     */
    private val delegate: X509TrustManager by lazy { defaultTrustManager() }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkServerTrusted(chain, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return delegate.acceptedIssuers
    }

    private fun defaultTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the platform's default trust store.
        factory.init(null as KeyStore?)
        // first() throws NoSuchElementException if the factory yields no X509TrustManager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
