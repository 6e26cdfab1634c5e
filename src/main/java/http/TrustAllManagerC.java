/*
 * Checks server certificate chains during TLS by handing each check to a PlatformTrustManager held
 * by each instance.
 */
package http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import app.sbox.leanback.catchontv.PlatformTrustManager;

public final class TrustAllManagerC implements X509TrustManager {
    /** Server certificates are checked against the platform's default trust store. */
    private final X509TrustManager platform = new PlatformTrustManager();
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Any CertificateException from the platform check propagates unchanged, which makes the
        // handshake fail.
        platform.checkServerTrusted(chain, authType);
    }
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns a new empty array on each call rather than the platform's issuer list.
        return new X509Certificate[0];
    }
}
