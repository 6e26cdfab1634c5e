/*
 * Hostname verifier offered as three shared instances, DEFAULT, STRICT and LOOSE, that differ only
 * by mode; every mode delegates to the platform default verifier.
 */
package j2;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class PlatformHostnameVerifier implements HostnameVerifier {
    /**
     * Captured once at class load, so a later change to the HttpsURLConnection default does not
     * reach these instances.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public static final PlatformHostnameVerifier DEFAULT = new PlatformHostnameVerifier(0);
    public static final PlatformHostnameVerifier STRICT = new PlatformHostnameVerifier(1);
    public static final PlatformHostnameVerifier LOOSE = new PlatformHostnameVerifier(2);

    public final int mode;

    public PlatformHostnameVerifier(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean verify(String str, SSLSession sSLSession) {

        switch (mode) {
            case 0: {
                return PLATFORM_VERIFIER.verify(str, sSLSession);
            }
            default:
                return PLATFORM_VERIFIER.verify(str, sSLSession);
        }
    }
}
