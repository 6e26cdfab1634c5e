package http;

import androidx.appcompat.app.q_2;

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

import api.a0_2;
import api.z_2;

import la.e_2;

import p9.b0_2;
import p9.i0_2;

import j2.JsonUtils;
import util.LooseVerifier;

import y8.l_2;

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
    public b0_2 okHttpClient;
    public HttpProxy proxy;

    public static final Factory factory = new Factory(null);

    public SboxHttpClient() throws KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject json = JsonUtils.singleJson("function", "http.getUserAgent");
        this.userAgent = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        json.put("function", "http.getBaseUrl");
        String baseUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        da.a_2 logger = new da.a_2(null, 1);
        logger.c = da.a_2.a_3.NONE;
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        SetCookieCache cookieCache = new SetCookieCache();
        MainActivity activity = SboxApplication.mainActivity;
        SharedPrefsCookiePersistor cookiePersistor = new SharedPrefsCookiePersistor(activity);
        PersistentCookieJar cookieJar = new PersistentCookieJar(cookieCache, cookiePersistor);
        b0_2.a_2 okhttpBuilder = new b0_2.a_2();
        okhttpBuilder.c.add(logger);
        okhttpBuilder.f(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        okhttpBuilder.b = new q_2(32, 5L, TimeUnit.MINUTES);
        okhttpBuilder.b(30L, TimeUnit.SECONDS);
        okhttpBuilder.e(30L, TimeUnit.SECONDS);
        this.okHttpClient = new b0_2(okhttpBuilder);

        a0_2.b_2 proxyBuilder = new a0_2.b_2();
        proxyBuilder.a(baseUrl);
        e_2 factory = e_2.b();
        proxyBuilder.e.add(factory);
        proxyBuilder.c(okHttpClient);
        a0_2 proxyRetrofit = proxyBuilder.b();
        this.proxy = proxyRetrofit.b(HttpProxy.class);
    }

    // Bit 0 of defaults set means followRedirects takes its default value (true).
    public static HttpProxy createProxy(SboxHttpClient conn, boolean followRedirects, int defaults) throws KeyManagementException, NoSuchAlgorithmException {
        boolean localRedirect = (defaults & 1) != 0 ? true : followRedirects;
        JSONObject json = JsonUtils.singleJson("function", "http.getBaseUrl");
        String baseUrl = NativeSigner.callNative(json, "json.toString()", SboxNative.Companion.getInstance());
        da.a_2 logger = new da.a_2(null, 1);
        logger.c = da.a_2.a_3.NONE;
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLSocketFactory sslSocketFactory;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream keyStoreStream = ClientCertificate.openKeyStore();
            String cfp = ClientCertificate.getCfp();
            char[] charArray = cfp.toCharArray();
            ks.load(keyStoreStream, charArray);
            kmf.init(ks, null);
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
        b0_2.a_2 okhttpBuilder = new b0_2.a_2();
        okhttpBuilder.h = localRedirect;
        okhttpBuilder.c.add(logger);
        okhttpBuilder.f(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        okhttpBuilder.b = new q_2(32, 5L, TimeUnit.MINUTES);
        okhttpBuilder.b(30L, TimeUnit.SECONDS);
        okhttpBuilder.e(30L, TimeUnit.SECONDS);
        b0_2 okHttpClient = new b0_2(okhttpBuilder);
        a0_2.b_2 retrofitBuilder = new a0_2.b_2();
        retrofitBuilder.a(baseUrl);
        retrofitBuilder.e.add(e_2.b());
        retrofitBuilder.c(okHttpClient);
        return retrofitBuilder.b().b(HttpProxy.class);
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
        CookieStore cookieMgr = CookieStore.INSTANCE;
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
            z_2 response = httpProxy2.request(url, headers).a();
            if (response.a()) {
                CookieStore.saveCookie(response.a.g("Set-Cookie"));
                byte[] respData = ((i0_2) response.b).a();
                try {
                    String drstr = CoroutineScopeFactory.decompress(respData);
                    return drstr;
                } catch (Exception primaryError) {
                    try {
                        String drstr2 = b0.g_2.k(respData);
                        return drstr2;
                    } catch (Exception fallbackError) {
                        return new String(respData, y8.a_2.b);
                    }
                }
            }
            byte[] respData2 = response.c.a();
            String drStr = "";
            try {
                drStr = CoroutineScopeFactory.decompress(respData2);
            } catch (Exception primaryError) {
                try {
                    drStr = b0.g_2.k(respData2);
                } catch (Exception fallbackError) {
                    drStr = new String(respData2, y8.a_2.b);
                }
            }
            int code = response.a.i;
            // The decoded error body is not handed back to the caller.
            return "";
        } catch (Exception e) {
            String message = e.getMessage();
            return "";
        }
    }

    public final b0_2 createClient(boolean followRedirects) throws KeyManagementException, NoSuchAlgorithmException {
        JSONObject json = JsonUtils.singleJson("function", "http.getBaseUrl");
        SboxNative sboxNative = SboxNative.Companion.getInstance();
        String jstr = json.toString();
        sboxNative.sboxJniCall(jstr);
        da.a_2 logger = new da.a_2(null, 1);
        logger.d(da.a_2.a_3.NONE);
        TrustManager[] trustManagers = defaultTrustManagers();
        SSLSocketFactory sslSocketFactory;
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream keyStoreStream = ClientCertificate.openKeyStore();
            String cfp = ClientCertificate.getCfp();
            char[] charArray = cfp.toCharArray();
            ks.load(keyStoreStream, charArray);
            kmf.init(ks, null);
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
        b0_2.a_2 okhttpBuilder = new b0_2.a_2();
        okhttpBuilder.h = followRedirects;
        okhttpBuilder.a(logger);
        okhttpBuilder.f(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        okhttpBuilder.c(new q_2(32, 5L, TimeUnit.MINUTES));
        okhttpBuilder.b(30L, TimeUnit.SECONDS);
        okhttpBuilder.e(30L, TimeUnit.SECONDS);
        return new b0_2(okhttpBuilder);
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
            List<String> parts = l_2.w0(cookie, new String[]{";"}, false, 0, 6);
            String[] cookiePair = (String[]) l_2.w0(parts.toArray(new String[0])[0], new String[]{"="}, false, 0, 6).toArray(new String[0]);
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

        public Factory(b0.g_2 marker) {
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
