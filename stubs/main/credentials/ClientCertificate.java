package credentials;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the maker's TLS client certificate (a PKCS12 store and its password), which can't
 * be had. There is none: openKeyStore throws, and the HTTP clients take their path without a
 * client certificate.
 */
public final class ClientCertificate {
    public static InputStream openKeyStore() throws IOException {
        throw new IOException("no client certificate");
    }

    public static String getCfp() {
        return "";
    }
}
