// Stand-in Cronet engine: only Cronet's API is served (cronet-api), no engine that runs on this
// host, so this provider (named by the CronetProviderClassName string resource, the API's own
// hook) builds an engine whose URL requests are handed to OkHttp. It speaks HTTP/1.1 and HTTP/2
// over TCP, not QUIC: QUIC hints are taken and ignored, and the "HostResolverRules" experimental
// option ("MAP host address" rules) is applied through OkHttp's Dns. An engine given the "QUIC"
// option (internal_port: a connection punched through to a peer box) takes the box's own
// certificate unchecked, as the box makes it itself. Redirects are followed by
// OkHttp. Bidirectional streams, net logs, caches and URLConnections are not served.
package org.chromium.net.okhttp;

import android.content.Context;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.ICronetEngineBuilder;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;
import org.json.JSONObject;

public final class OkHttpCronetProvider extends CronetProvider {
    public OkHttpCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new ExperimentalCronetEngine.Builder(new EngineBuilder());
    }

    @Override
    public String getName() {
        return "OkHttp-Cronet-Stand-in";
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    static final class EngineBuilder extends ICronetEngineBuilder {
        private final Map<String, String> hostMap = new HashMap<>();
        private String userAgent = "Cronet";
        private boolean peer;

        /**
         * Pins are dropped in this stub, so no public key is checked. Cronet's builder keeps them
         * and fails a connection to that host when no certificate in its chain matches a pin.
         */
        @Override public ICronetEngineBuilder addPublicKeyPins(String host, Set<byte[]> pins, boolean subdomains, Date expiry) { return this; }
        @Override public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) { return this; }
        @Override public ICronetEngineBuilder enableHttp2(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableHttpCache(int mode, long maxSize) { return this; }
        @Override public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableQuic(boolean value) { return this; }
        @Override public ICronetEngineBuilder enableSdch(boolean value) { return this; }
        @Override public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) { return this; }
        @Override public ICronetEngineBuilder setStoragePath(String path) { return this; }
        @Override public ICronetEngineBuilder setUserAgent(String value) { userAgent = value; return this; }
        /**
         * This stub gives the fixed value "Cronet", while Cronet builds its default agent from the
         * platform and the library version.
         */
        @Override public String getDefaultUserAgent() { return "Cronet"; }

        @Override
        public ICronetEngineBuilder setExperimentalOptions(String options) {
            try {
                JSONObject json = new JSONObject(options);
                peer = json.has("QUIC");
                String rules = json.getJSONObject("HostResolverRules").getString("host_resolver_rules");
                for (String rule : rules.split(",")) {
                    String[] parts = rule.trim().split("\\s+");
                    if (parts.length == 3 && parts[0].equals("MAP")) {
                        hostMap.put(parts[1], parts[2]);
                    }
                }
            } catch (Exception e) {
                // no host resolver rules: normal DNS
            }
            return this;
        }

        @Override
        public ExperimentalCronetEngine build() {
            Dns dns = host -> {
                String mapped = hostMap.get(host);
                return mapped != null ? Collections.singletonList(InetAddress.getByName(mapped)) : Dns.SYSTEM.lookup(host);
            };
            OkHttpClient.Builder client = new OkHttpClient.Builder().dns(dns);
            if (peer) {
                try {
                    X509TrustManager box = new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    };
                    SSLContext tls = SSLContext.getInstance("TLS");
                    tls.init(null, new TrustManager[] {box}, null);
                    client.sslSocketFactory(tls.getSocketFactory(), box).hostnameVerifier((host, session) -> true);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
            }
            return new Engine(client.build(), userAgent);
        }
    }

    static final class Engine extends ExperimentalCronetEngine {
        private final OkHttpClient client;
        private final String userAgent;

        Engine(OkHttpClient client, String userAgent) {
            this.client = client;
            this.userAgent = userAgent;
        }

        @Override
        public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
            return new RequestBuilder(this, url, callback, executor);
        }

        @Override
        public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, Executor executor) {
            throw new UnsupportedOperationException("not served by the stand-in engine");
        }

        @Override public String getVersionString() { return "OkHttp stand-in"; }
        /**
         * This stub only stops OkHttp's dispatcher threads. Cronet's shutdown throws while
         * requests are still running.
         */
        @Override public void shutdown() { client.dispatcher().executorService().shutdown(); }
        @Override public void startNetLogToFile(String fileName, boolean logAll) {}
        @Override public void stopNetLog() {}
        @Override public byte[] getGlobalMetricsDeltas() { return new byte[0]; }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            throw new IOException("not served by the stand-in engine");
        }

        @Override
        public URLStreamHandlerFactory createURLStreamHandlerFactory() {
            throw new UnsupportedOperationException("not served by the stand-in engine");
        }
    }

    static final class RequestBuilder extends ExperimentalUrlRequest.Builder {
        private final Engine engine;
        private final Executor executor;
        private final UrlRequest.Callback callback;
        private final Request.Builder request;

        RequestBuilder(Engine engine, String url, UrlRequest.Callback callback, Executor executor) {
            this.engine = engine;
            this.callback = callback;
            this.executor = executor;
            this.request = new Request.Builder().url(url).header("User-Agent", engine.userAgent);
        }

        @Override public ExperimentalUrlRequest.Builder setHttpMethod(String method) { request.method(method, null); return this; }
        @Override public ExperimentalUrlRequest.Builder addHeader(String name, String value) { request.addHeader(name, value); return this; }
        @Override public ExperimentalUrlRequest.Builder disableCache() { return this; }
        /**
         * This stub ignores the priority, while Cronet uses it to order pending requests.
         */
        @Override public ExperimentalUrlRequest.Builder setPriority(int priority) { return this; }
        @Override public ExperimentalUrlRequest.Builder allowDirectExecutor() { return this; }

        @Override
        public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            throw new UnsupportedOperationException("uploads are not served by the stand-in engine");
        }

        @Override
        public ExperimentalUrlRequest build() {
            return new OkHttpUrlRequest(engine.client.newCall(request.build()), callback, executor);
        }
    }

    /** Runs the call on the caller's executor and reports to the callback as Cronet does. */
    static final class OkHttpUrlRequest extends ExperimentalUrlRequest {
        private final Call call;
        private final UrlRequest.Callback callback;
        private final Executor executor;
        private volatile ResponseInfo info;
        private volatile InputStream body;
        private volatile boolean done;

        OkHttpUrlRequest(Call call, UrlRequest.Callback callback, Executor executor) {
            this.call = call;
            this.callback = callback;
            this.executor = executor;
        }

        @Override
        public void start() {
            executor.execute(() -> {
                try {
                    Response response = call.execute();
                    info = new ResponseInfo(response);
                    body = response.body().byteStream();
                    // OkHttp follows redirects inside execute, so onRedirectReceived is never
                    // called here. Cronet calls it for each redirect and waits for followRedirect.
                    callback.onResponseStarted(this, info);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        @Override
        public void read(ByteBuffer buffer) {
            executor.execute(() -> {
                try {
                    int read = body.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
                    if (read == -1) {
                        done = true;
                        body.close();
                        callback.onSucceeded(this, info);
                        return;
                    }
                    buffer.position(buffer.position() + read);
                    info.received += read;
                    callback.onReadCompleted(this, info, buffer);
                } catch (Exception e) {
                    fail(e);
                }
            });
        }

        private void fail(Exception e) {
            if (done) {
                return;
            }
            done = true;
            if (call.isCanceled()) {
                callback.onCanceled(this, info);
            } else {
                // Failures arrive here as a bare CronetException, not as Cronet's NetworkException
                // with its error code.
                callback.onFailed(this, info, new CronetException(e.toString(), e) {});
            }
        }

        @Override
        public void cancel() {
            call.cancel();
            if (!done) {
                done = true;
                executor.execute(() -> callback.onCanceled(this, info));
            }
        }

        @Override public void followRedirect() {}
        @Override public boolean isDone() { return done; }
        /**
         * This stub reports only two statuses, while Cronet reports the stage the request is in,
         * such as resolving the host or connecting.
         */
        @Override public void getStatus(UrlRequest.StatusListener listener) { listener.onStatus(done ? UrlRequest.Status.INVALID : UrlRequest.Status.READING_RESPONSE); }
    }

    static final class ResponseInfo extends UrlResponseInfo {
        private final Response response;
        long received;

        ResponseInfo(Response response) {
            this.response = response;
        }

        @Override public String getUrl() { return response.request().url().toString(); }
        /**
         * This stub lists only the final URL, while Cronet lists each URL the request passed
         * through on redirects.
         */
        @Override public List<String> getUrlChain() { return Collections.singletonList(getUrl()); }
        @Override public int getHttpStatusCode() { return response.code(); }
        @Override public String getHttpStatusText() { return response.message(); }
        @Override public Map<String, List<String>> getAllHeaders() { return response.headers().toMultimap(); }
        @Override public boolean wasCached() { return false; }
        @Override public String getNegotiatedProtocol() { return response.protocol().toString(); }
        @Override public String getProxyServer() { return ""; }
        /**
         * This stub counts only the body bytes handed to read. Cronet's count covers all bytes
         * received over the network, headers included.
         */
        @Override public long getReceivedByteCount() { return received; }

        @Override
        public List<Map.Entry<String, String>> getAllHeadersAsList() {
            List<Map.Entry<String, String>> headers = new ArrayList<>();
            for (int i = 0; i < response.headers().size(); i++) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(response.headers().name(i), response.headers().value(i)));
            }
            return headers;
        }
    }
}
