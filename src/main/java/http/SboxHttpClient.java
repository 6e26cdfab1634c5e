package http;

import app.sbox.leanback.catchontv.MainActivity;
import app.sbox.leanback.catchontv.SboxApplication;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.synedor.leanback.utils.SboxNative;

import app.util.collect.CoroutineScopeFactory;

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

    public static volatile SboxHttpClient instance;

    public String userAgent;
    public OkHttpClient okHttpClient;
    public HttpProxy proxy;

    public static final Factory factory = new Factory(null);

    public SboxHttpClient() throws KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject json = JsonUtils.singleJson("function", "http.getUserAgent");
        this.userAgent = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        json.put("function", "http.getBaseUrl");
        String baseUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        SetCookieCache cookieCache = new SetCookieCache();
        MainActivity activity = SboxApplication.mainActivity;
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(activity);
        PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, cookiePersistor);
        OkHttpClient.Builder okhttpBuilder = new OkHttpClient.Builder();
        okhttpBuilder.addInterceptor(logger);
        okhttpBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        okhttpBuilder.connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES));
        okhttpBuilder.connectTimeout(30L, TimeUnit.SECONDS);
        okhttpBuilder.readTimeout(30L, TimeUnit.SECONDS);
        this.okHttpClient = okhttpBuilder.build();

        Retrofit.Builder proxyBuilder = new Retrofit.Builder();
        proxyBuilder.baseUrl(baseUrl);
        ScalarsConverterFactory factory = ScalarsConverterFactory.create();
        proxyBuilder.addConverterFactory(factory);
        proxyBuilder.client(okHttpClient);
        Retrofit proxyRetrofit = proxyBuilder.build();
        this.proxy = proxyRetrofit.create(HttpProxy.class);
    }

    // Bit 0 of defaults set means followRedirects takes its default value (true).
    public static HttpProxy createProxy(SboxHttpClient conn, boolean followRedirects, int defaults) throws KeyManagementException, NoSuchAlgorithmException {
        boolean localRedirect = (defaults & 1) != 0 ? true : followRedirects;
        JSONObject json = JsonUtils.singleJson("function", "http.getBaseUrl");
        String baseUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLSocketFactory sslSocketFactory;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream keyStoreStream = ClientCertificate.openKeyStore();
            String cfp = ClientCertificate.getCfp();
            char[] charArray = cfp.toCharArray();
            ks.load(keyStoreStream, charArray);
            kmf.init(ks, charArray);
            SSLContext instance3 = SSLContext.getInstance("SSL");
            instance3.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
            sslSocketFactory = instance3.getSocketFactory();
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
        return retrofitBuilder.build().create(HttpProxy.class);
    }

    private static TrustManager[] defaultTrustManagers() throws NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        try {
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
        return tmf.getTrustManagers();
    }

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
        if (json.has("headers")) {
            JSONObject headersObject = json.getJSONObject("headers");
            Iterator<String> iterator = headersObject.keys();
            while (iterator.hasNext()) {
                String next = iterator.next();
                headers.put(next, headersObject.getString(next));
            }
        }
        String localCookie = CookieStore.getCookie();
        boolean nucm = false;
        try {
            nucm = json.getBoolean("nucm");
        } catch (Exception e) {
            // "nucm" is optional
        }
        if (!nucm && (localCookie == null ? 0 : localCookie.length()) != 0) {
            headers.put("Cookie", localCookie);
        }
        try {
            HttpProxy httpProxy2 = this.proxy;
            Response<ResponseBody> response = httpProxy2.request(url, headers).execute();
            if (response.isSuccessful()) {
                CookieStore.saveCookie(response.raw().header("Set-Cookie"));
                byte[] respData = response.body().bytes();
                try {
                    String drstr = CoroutineScopeFactory.decompress(respData);
                    return drstr;
                } catch (Exception primaryError) {
                    try {
                        String drstr2 = StringsKt.decodeToString(respData);
                        return drstr2;
                    } catch (Exception fallbackError) {
                        return new String(respData, Charsets.UTF_8);
                    }
                }
            }
            byte[] respData2 = response.errorBody().bytes();
            String drStr = "";
            try {
                drStr = CoroutineScopeFactory.decompress(respData2);
            } catch (Exception primaryError) {
                try {
                    drStr = StringsKt.decodeToString(respData2);
                } catch (Exception fallbackError) {
                    drStr = new String(respData2, Charsets.UTF_8);
                }
            }
            int code = response.code();
            // The decoded error body is not handed back to the caller.
            return "";
        } catch (Exception e) {
            String message = e.getMessage();
            return "";
        }
    }

    public final OkHttpClient createClient(boolean followRedirects) throws KeyManagementException, NoSuchAlgorithmException {
        JSONObject json = JsonUtils.singleJson("function", "http.getBaseUrl");
        SboxNative sboxNative = SboxNative.Companion.getInstance();
        String jstr = json.toString();
        sboxNative.sboxJniCall(jstr);
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLSocketFactory sslSocketFactory;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream keyStoreStream = ClientCertificate.openKeyStore();
            String cfp = ClientCertificate.getCfp();
            char[] charArray = cfp.toCharArray();
            ks.load(keyStoreStream, charArray);
            kmf.init(ks, charArray);
            SSLContext instance3 = SSLContext.getInstance("SSL");
            instance3.init(kmf.getKeyManagers(), trustManagers, new SecureRandom());
            sslSocketFactory = instance3.getSocketFactory();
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
        if (list.size() == 0) {
            return result;
        }
        int size = list.size();
        for (int index = 0; index < size; index++) {
            String cookie = list.get(index);
            List<String> parts = StringsKt.split(cookie, new String[]{";"}, false, 0);
            String[] cookiePair = (String[]) StringsKt.split(parts.toArray(new String[0])[0], new String[]{"="}, false, 0).toArray(new String[0]);
            String pName = cookiePair[0];
            StringBuilder pValue = new StringBuilder();
            int size1 = cookiePair.length;
            int index3 = 1;
            while (index3 < size1) {
                int index4 = index3 + 1;
                String separator = pValue.length() == 0 ? "" : "=";
                String temp = cookiePair[index3];
                pValue.append(separator).append(temp);
                index3 = index4;
            }
            if (pValue.length() != 0) {
                result.put(pName, pValue.toString());
            }
        }
        return result;
    }

    public static final class Factory {

        public Factory(kotlin.jvm.internal.DefaultConstructorMarker marker) {
        }

        public final SboxHttpClient getInstance() throws KeyManagementException, NoSuchAlgorithmException, JSONException {
            SboxHttpClient sc = SboxHttpClient.instance;
            if (sc != null)
                return sc;
            synchronized (this) {
                sc = SboxHttpClient.instance;
                if (sc == null) {
                    sc = new SboxHttpClient();
                    SboxHttpClient.instance = sc;
                }
                return sc;
            }
        }
    }
}
