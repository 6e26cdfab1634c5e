package network

import credentials.CookieStore
import goblin.net.HttpSetup
import http.SboxHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Sets up the HTTP requests that the P2P re-stream service makes for a stream ({url, nxt}): the
 * client gets the app client's TLS setup and cookie jar, the request the app's user agent and
 * the cot_pc session cookie.
 */
object StreamHttpSetup : HttpSetup {
    override fun fillClientBuilder(builder: OkHttpClient.Builder, request: JSONObject): OkHttpClient.Builder {
        // Each call makes a client only to take its TLS and cookie settings.
        val client = SboxHttpClient.factory.getInstance().createClient(false)
        val trustManager = client.x509TrustManager
        // sslSocketFactory needs a trust manager, so without one the builder keeps OkHttp's
        // default TLS setup.
        if (trustManager != null) {
            builder.sslSocketFactory(client.sslSocketFactory, trustManager)
        }
        return builder.cookieJar(client.cookieJar)
    }

    override fun fillRequestBuilder(builder: Request.Builder, request: JSONObject, isDoc: Boolean): Request.Builder {
        builder.header("User-Agent", SboxHttpClient.factory.getInstance().userAgent)
        val cookie = CookieStore.pcCookie
        // An empty cookie sends no Cookie header at all, not an empty cot_pc.
        if (cookie.isNotEmpty()) {
            builder.header("Cookie", "cot_pc=$cookie")
        }
        // getString throws JSONException when "url" is missing.
        return builder.url(request.getString("url"))
    }
}
