// Stand-in for ExoPlayer's extension-cronet (not served by the registry): a DataSource that runs
// each request through a CronetEngine's UrlRequest and waits for its callbacks. Written from what
// PlayerActivity calls: the Factory with its transfer listener, timeouts and priority, and
// OpenException's reason (2002 for a connection timeout, the code PlayerActivity tests).
package com.google.android.exoplayer2.ext.cronet;

import android.net.Uri;
import android.os.ConditionVariable;
import androidx.annotation.Nullable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;
import com.google.android.exoplayer2.upstream.TransferListener;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public final class CronetDataSource extends BaseDataSource implements HttpDataSource {

    /** Thrown when the request can't be opened; reason 2002 means the connection timed out. */
    public static final class OpenException extends HttpDataSourceException {
        public final int reason;

        public OpenException(IOException cause, DataSpec dataSpec, int reason) {
            super(cause, dataSpec, TYPE_OPEN);
            this.reason = reason;
        }
    }

    public static final class Factory implements DataSource.Factory {
        private final CronetEngine engine;
        private final Executor executor;
        @Nullable private TransferListener transferListener;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private int requestPriority = UrlRequest.Builder.REQUEST_PRIORITY_MEDIUM;

        public Factory(CronetEngine engine, Executor executor) {
            this.engine = engine;
            this.executor = executor;
        }

        public Factory setTransferListener(@Nullable TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        public Factory setConnectionTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setRequestPriority(int requestPriority) {
            this.requestPriority = requestPriority;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            CronetDataSource dataSource = new CronetDataSource(this);
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return dataSource;
        }
    }

    private final Factory factory;
    private final RequestProperties requestProperties = new RequestProperties();
    private final ConditionVariable operation = new ConditionVariable();
    private final ByteBuffer readBuffer = ByteBuffer.allocate(32 * 1024);
    @Nullable private UrlRequest request;
    @Nullable private volatile UrlResponseInfo responseInfo;
    @Nullable private volatile IOException failure;
    private volatile boolean finished;
    @Nullable private DataSpec dataSpec;
    private boolean opened;
    private long bytesRemaining;

    private CronetDataSource(Factory factory) {
        super(/* isNetwork= */ true);
        this.factory = factory;
    }

    private final UrlRequest.Callback callback = new UrlRequest.Callback() {
        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
            request.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
            responseInfo = info;
            operation.open();
        }

        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer) {
            operation.open();
        }

        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            finished = true;
            operation.open();
        }

        @Override
        public void onFailed(UrlRequest request, @Nullable UrlResponseInfo info, CronetException error) {
            if (request != CronetDataSource.this.request) {
                return;
            }
            failure = error;
            operation.open();
        }

        @Override
        public void onCanceled(UrlRequest request, @Nullable UrlResponseInfo info) {
            if (request != CronetDataSource.this.request) {
                return;
            }
            failure = new IOException("canceled");
            operation.open();
        }
    };

    @Nullable
    @Override
    public Uri getUri() {
        UrlResponseInfo info = responseInfo;
        // Before a response arrives this falls back to the requested URI, and after close it still
        // gives the last response's URL. The library gives null in both cases, since it clears the
        // response on close.
        return info != null ? Uri.parse(info.getUrl()) : dataSpec != null ? dataSpec.uri : null;
    }

    @Override
    public int getResponseCode() {
        UrlResponseInfo info = responseInfo;
        return info != null ? info.getHttpStatusCode() : -1;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        UrlResponseInfo info = responseInfo;
        return info != null ? info.getAllHeaders() : Collections.emptyMap();
    }

    @Override public void setRequestProperty(String name, String value) { requestProperties.set(name, value); }
    @Override public void clearRequestProperty(String name) { requestProperties.remove(name); }
    @Override public void clearAllRequestProperties() { requestProperties.clear(); }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        this.dataSpec = dataSpec;
        responseInfo = null;
        failure = null;
        finished = false;
        readBuffer.clear();
        readBuffer.limit(0);
        transferInitializing(dataSpec);
        // The method and body are not taken from the DataSpec, so every request goes out as a GET,
        // whereas the library sets both from dataSpec.httpMethod and httpBody.
        UrlRequest.Builder builder = factory.engine
                .newUrlRequestBuilder(dataSpec.uri.toString(), callback, factory.executor)
                .setPriority(factory.requestPriority)
                .allowDirectExecutor();
        for (Map.Entry<String, String> header : requestProperties.getSnapshot().entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
        String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
        if (range != null) {
            builder.addHeader("Range", range);
        }
        request = builder.build();
        operation.close();
        request.start();
        if (!operation.block(factory.connectTimeoutMs)) {
            request.cancel();
            throw new OpenException(new SocketTimeoutException("connection timed out"), dataSpec, 2002);
        }
        if (failure != null) {
            // 2001 is ExoPlayer's code for a failed network connection, as 2002 is for a timed-out
            // one.
            throw new OpenException(failure, dataSpec, 2001);
        }
        UrlResponseInfo info = responseInfo;
        int code = info.getHttpStatusCode();
        if (code < 200 || code > 299) {
            request.cancel();
            // No error body is read here, so the exception carries none, whereas the library reads
            // the body of a non-2xx response into it.
            throw new InvalidResponseCodeException(code, info.getHttpStatusText(), info.getAllHeaders(), dataSpec);
        }
        long contentLength = HttpUtil.getContentLength(first(info, "Content-Length"), first(info, "Content-Range"));
        // With a known Content-Length this keeps the whole length even when a 200 carries bytes
        // before the position, which are skipped below. The library subtracts those skipped bytes.
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : contentLength;
        opened = true;
        transferStarted(dataSpec);
        // A 200 to a ranged request carries the whole resource: the bytes before the position are skipped.
        long skip = code == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        byte[] scratch = new byte[4096];
        while (skip > 0) {
            int read = readInternal(scratch, 0, (int) Math.min(skip, scratch.length));
            if (read == C.RESULT_END_OF_INPUT) {
                throw new HttpDataSourceException("end of input before the position", dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
            skip -= read;
        }
        return bytesRemaining;
    }

    @Nullable
    private static String first(UrlResponseInfo info, String name) {
        for (Map.Entry<String, List<String>> header : info.getAllHeaders().entrySet()) {
            if (name.equalsIgnoreCase(header.getKey()) && !header.getValue().isEmpty()) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = readInternal(buffer, offset, readLength);
        if (read == C.RESULT_END_OF_INPUT) {
            return read;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        bytesTransferred(read);
        return read;
    }

    private int readInternal(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        if (!readBuffer.hasRemaining()) {
            if (finished) {
                return C.RESULT_END_OF_INPUT;
            }
            readBuffer.clear();
            operation.close();
            request.read(readBuffer);
            if (!operation.block(factory.readTimeoutMs)) {
                throw new HttpDataSourceException(new SocketTimeoutException("read timed out"), dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (failure != null) {
                throw new HttpDataSourceException(failure, dataSpec, HttpDataSourceException.TYPE_READ);
            }
            readBuffer.flip();
            if (finished && !readBuffer.hasRemaining()) {
                return C.RESULT_END_OF_INPUT;
            }
        }
        int count = Math.min(readBuffer.remaining(), readLength);
        readBuffer.get(buffer, offset, count);
        return count;
    }

    @Override
    public void close() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        readBuffer.clear();
        readBuffer.limit(0);
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
