/*
 * Builds OkHttp clients and Retrofit HttpProxy services whose base URL and user agent come from
 * JSON function calls answered by the native SboxNative layer, and turns JSON request descriptions
 * into response text. The shared instance is created lazily through Factory, and its constructor
 * builds one proxy over a client that offers no client certificate. createProxy and createClient
 * instead build a fresh client on each call, presenting a PKCS12 client certificate whenever it
 * loads. fetchResponse reads url, headers and an optional nucm flag from the request JSON, sends
 * the call through proxy and returns the body text, or an empty string on failure.
 */
package http;

import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.SboxApplication;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.synedor.leanback.utils.SboxNative;

import app.util.collect.Gzip;

import credentials.ClientCertificate;
import credentials.CookieStore;

import content.NativeSigner;

import j2.JsonUtils;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class SboxHttpClient {

    /**
     * Volatile so that the unlocked first read in Factory.getInstance sees a fully constructed
     * client published by another thread.
     */
    public static volatile SboxHttpClient instance;

    /**
     * Filled once in the constructor from the native http.getUserAgent call.
     */
    public String userAgent;
    public OkHttpClient okHttpClient;
    /**
     * Retrofit service bound to okHttpClient; fetchResponse returns an empty string whenever this
     * is null.
     */
    public HttpProxy proxy;

    /**
     * The null argument fills the DefaultConstructorMarker parameter, which the Factory
     * constructor ignores.
     */
    public static final Factory factory = new Factory(null);

    /**
     * Asks native code for the user agent and then the base URL, so creating the client needs
     * SboxNative ready and SboxApplication.mainActivity set.
     */
    public SboxHttpClient() throws KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject json = JsonUtils.singleJson("function", "http.getUserAgent");
        this.userAgent = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        // The same JSON object is reused, so overwriting its function key makes the second native
        // call ask for http.getBaseUrl.
        json.put("function", "http.getBaseUrl");
        String baseUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        // Level NONE makes the interceptor log nothing, while keeping it in the chain.
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("SSL");
        // Null key managers mean no client certificate is offered; the trust managers come from
        // the platform default store.
        sslContext.init(null, trustManagers, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        SetCookieCache cookieCache = new SetCookieCache();
        MainActivity activity = SboxApplication.mainActivity;
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(activity);
        PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, cookiePersistor);
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        okhttpBuilder.addInterceptor(logger);
        // OkHttp takes the matching X509TrustManager together with the socket factory; index 0 is
        // cast, so a first entry of another type would throw ClassCastException.
        okhttpBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        // Each client gets its own pool keeping up to 32 idle connections, each dropped after five
        // minutes without use.
        okhttpBuilder.connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES));
        okhttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okhttpBuilder.readTimeout(30L, TimeUnit.SECONDS);
        this.okHttpClient = okhttpBuilder.build();

        Retrofit.Builder proxyBuilder = new Retrofit.Builder();
        // Retrofit throws IllegalArgumentException here if the native string is not a valid HTTP
        // URL, or if it has a path that does not end in '/'.
        proxyBuilder.baseUrl(baseUrl);
        ScalarsConverterFactory converterFactory = ScalarsConverterFactory.create();
        // The scalars converter lets HttpProxy methods exchange plain String and primitive bodies
        // without a JSON mapper.
        proxyBuilder.addConverterFactory(converterFactory);
        proxyBuilder.client(okHttpClient);
        Retrofit proxyRetrofit = proxyBuilder.build();
        this.proxy = proxyRetrofit.create(HttpProxy.class);
    }

    // Bit 0 of defaults set means followRedirects takes its default value (true).
    public static HttpProxy createProxy(SboxHttpClient conn, boolean followRedirects, int defaults) throws KeyManagementException, NoSuchAlgorithmException {
        // For example, defaults=1 with followRedirects=false still yields true, and defaults=0
        // keeps false; only bit 0 is read, so defaults=2 keeps the argument.
        boolean localRedirect = (defaults & 1) != 0 ? true : followRedirects;
        JSONObject json = JsonUtils.singleJson("function", "http.getBaseUrl");
        String baseUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLSocketFactory sslSocketFactory;
        try {
            // Loads the PKCS12 store from ClientCertificate, using the getCfp password for both
            // the store and its keys, so the handshake can present a client certificate.
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream keyStoreStream = ClientCertificate.openKeyStore();
            String password = ClientCertificate.getCfp();
            char[] passwordChars = password.toCharArray();
            keyStore.load(keyStoreStream, passwordChars);
            keyManagerFactory.init(keyStore, passwordChars);
            SSLContext clientContext = SSLContext.getInstance("SSL");
            clientContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
            sslSocketFactory = clientContext.getSocketFactory();
        } catch (Exception e) {
            // Without a usable client certificate, fall back to a context without key managers.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        }
        SetCookieCache cookieCache = new SetCookieCache();
        MainActivity activity = SboxApplication.mainActivity;
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(activity);
        PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, cookiePersistor);
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        // Unlike the constructor's client, this one sets redirect following explicitly from
        // localRedirect.
        okhttpBuilder.followRedirects(localRedirect);
        okhttpBuilder.addInterceptor(logger);
        okhttpBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        okhttpBuilder.connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES));
        okhttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okhttpBuilder.readTimeout(30L, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okhttpBuilder.build();
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(baseUrl);
        retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());
        retrofitBuilder.client(okHttpClient);
        // Each call builds a new OkHttpClient and proxy, and nothing is stored in conn or
        // instance.
        return retrofitBuilder.build().create(HttpProxy.class);
    }

    /**
     * Initializing with a null KeyStore makes the factory use the platform's default CA
     * certificates; a KeyStoreException is rethrown unchecked, so callers declare only
     * NoSuchAlgorithmException.
     */
    private static TrustManager[] defaultTrustManagers() throws NoSuchAlgorithmException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            trustManagerFactory.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Returns an empty string rather than null when proxy is missing, url is absent or empty, the
     * response is unsuccessful or any step throws, so callers see these cases the same way as an
     * empty body.
     */
    public final String fetchResponse(JSONObject json) throws JSONException {
        HttpProxy httpProxy = this.proxy;
        if (httpProxy == null) {
            return "";
        }
        if (!json.has("url")) {
            return "";
        }
        String url = json.getString("url");
        if ((url == null ? 0 : url.length()) == 0) {
            return "";
        }
        HashMap<String, String> headers = new HashMap<>();
        // Each key of the headers object becomes one request header; a Cookie key given here is
        // overwritten below when the stored cookie is attached.
        if (json.has("headers")) {
            JSONObject headersObject = json.getJSONObject("headers");
            Iterator<String> iterator = headersObject.keys();
            while (iterator.hasNext()) {
                String next = iterator.next();
                headers.put(next, headersObject.getString(next));
            }
        }
        String cookie = CookieStore.getCookie();
        boolean nucm = false;
        // nucm counts as false when it is missing or unreadable as a boolean, so the stored cookie
        // is sent unless the request sets nucm to true.
        try {
            nucm = json.getBoolean("nucm");
        } catch (Exception e) {
            // "nucm" is optional
        }
        if (!nucm && (cookie == null ? 0 : cookie.length()) != 0) {
            headers.put("Cookie", cookie);
        }
        try {
            // execute blocks the calling thread until the response arrives or one of the 30-second
            // timeouts fires.
            Response<ResponseBody> response = this.proxy.request(url, headers).execute();
            if (response.isSuccessful()) {
                // Only successful responses update the stored cookie; when the header is absent,
                // OkHttp's header() passes null.
                CookieStore.saveCookie(response.raw().header("Set-Cookie"));
                byte[] data = response.body().bytes();
                try {
                    // Tries the body as gzip first; plain bytes make decompress throw, and they
                    // are then decoded as UTF-8 text.
                    return Gzip.decompress(data);
                } catch (Exception primaryError) {
                    try {
                        return StringsKt.decodeToString(data);
                    } catch (Exception fallbackError) {
                        return new String(data, Charsets.UTF_8);
                    }
                }
            }
            // A non-2xx payload goes through the same gzip-then-UTF-8 decoding as a successful
            // body.
            byte[] errorData = response.errorBody().bytes();
            String errorText = "";
            try {
                errorText = Gzip.decompress(errorData);
            } catch (Exception primaryError) {
                try {
                    errorText = StringsKt.decodeToString(errorData);
                } catch (Exception fallbackError) {
                    errorText = new String(errorData, Charsets.UTF_8);
                }
            }
            // The decoded error body is not handed back to the caller.
            return "";
        } catch (Exception e) {
            // Network, timeout and decoding failures all end here with the same empty result.
            return "";
        }
    }

    /**
     * Builds a standalone OkHttpClient with the same client-certificate setup as createProxy but
     * without Retrofit; followRedirects is applied as given, with no defaults bit.
     */
    public final OkHttpClient createClient(boolean followRedirects) throws KeyManagementException, NoSuchAlgorithmException {
        JSONObject json = JsonUtils.singleJson("function", "http.getBaseUrl");
        SboxNative sboxNative = SboxNative.Companion.getInstance();
        String request = json.toString();
        sboxNative.sboxJniCall(request);
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLSocketFactory sslSocketFactory;
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream keyStoreStream = ClientCertificate.openKeyStore();
            String password = ClientCertificate.getCfp();
            char[] passwordChars = password.toCharArray();
            keyStore.load(keyStoreStream, passwordChars);
            keyManagerFactory.init(keyStore, passwordChars);
            SSLContext clientContext = SSLContext.getInstance("SSL");
            clientContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());
            sslSocketFactory = clientContext.getSocketFactory();
        } catch (Exception e) {
            // Without a usable client certificate, fall back to a context without key managers.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        }
        SetCookieCache cookieCache = new SetCookieCache();
        MainActivity activity = SboxApplication.mainActivity;
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(activity);
        PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, cookiePersistor);
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        okhttpBuilder.followRedirects(followRedirects);
        okhttpBuilder.addInterceptor(logger);
        okhttpBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        okhttpBuilder.connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES));
        okhttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okhttpBuilder.readTimeout(30L, TimeUnit.SECONDS);
        return okhttpBuilder.build();
    }

    // Collects the name=value pair of each cookie, dropping the attributes after ';'.
    public final JSONObject parseCookieList(List<String> list) throws JSONException {
        JSONObject result = new JSONObject();
        // An empty list returns an empty object at once.
        if (list.size() == 0) {
            return result;
        }
        int size = list.size();
        for (int index = 0; index < size; index++) {
            String cookie = list.get(index);
            // For "sid=a=b; Path=/", the first split leaves "sid=a=b", the second gives [sid, a,
            // b], and the loop rejoins the tail as "a=b", so values containing '=' survive.
            List<String> parts = StringsKt.split(cookie, new String[]{";"}, false, 0);
            String[] cookiePair = StringsKt.split(parts.get(0), new String[]{"="}, false, 0).toArray(new String[0]);
            String name = cookiePair[0];
            StringBuilder value = new StringBuilder();
            int partCount = cookiePair.length;
            int i = 1;
            while (i < partCount) {
                int next = i + 1;
                // The first piece gets no separator because value is still empty.
                String separator = value.length() == 0 ? "" : "=";
                String part = cookiePair[i];
                value.append(separator).append(part);
                i = next;
            }
            // A cookie with no '=' or an empty value, such as "flag" or "x=", is skipped; a
            // repeated name keeps its last value because put overwrites.
            if (value.length() != 0) {
                result.put(name, value.toString());
            }
        }
        return result;
    }

    public static final class Factory {

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        /**
         * Double-checked locking: the fast path returns the published instance without locking,
         * and the second read inside the lock stops two threads from both constructing one. If the
         * constructor throws, instance stays null and the next call tries again.
         */
        public final SboxHttpClient getInstance() throws KeyManagementException, NoSuchAlgorithmException, JSONException {
            SboxHttpClient client = SboxHttpClient.instance;
            if (client != null)
                return client;
            synchronized (this) {
                client = SboxHttpClient.instance;
                if (client == null) {
                    client = new SboxHttpClient();
                    SboxHttpClient.instance = client;
                }
                return client;
            }
        }
    }
}
