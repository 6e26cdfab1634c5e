package app.tls

import android.net.http.X509TrustManagerExtensions
import okhttp3.internal.tls.CertificateChainCleaner
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

/**
 * A chain cleaner that validates certificate chains with [X509TrustManagerExtensions].
 *
 * **Note:** [equals] and [hashCode] are overridden and based on the identity of the trust manager.
 */
internal class AndroidCertificateChainCleaner(
  val trustManager: X509TrustManager,
  val extensions: X509TrustManagerExtensions
) : CertificateChainCleaner() {
  override fun clean(chain: List<Certificate>, hostname: String): List<Certificate> {
    val certificates = (chain as List<X509Certificate>).toTypedArray()
    try {
      // Returns the chain the platform verified for this hostname, which may differ from the input
      // chain.
      return extensions.checkServerTrusted(certificates, "RSA", hostname)
    } catch (ce: CertificateException) {
      val ssle = SSLPeerUnverifiedException(ce.message)
      ssle.initCause(ce)
      throw ssle
    }
  }

  override fun equals(other: Any?): Boolean {
    // Equal only when both wrap the same trust manager instance; extensions are not compared.
    return other is AndroidCertificateChainCleaner && other.trustManager === this.trustManager
  }

  override fun hashCode(): Int = System.identityHashCode(trustManager)
}
