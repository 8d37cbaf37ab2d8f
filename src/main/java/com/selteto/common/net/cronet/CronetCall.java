/*
 * Runs one HTTP request through the shared Cronet engine and turns its outcome into an
 * HttpResponse.Result for the builder's callback. call builds the request with headers and an
 * optional upload body, then starts it. Cronet then drives the UrlRequest.Callback on the
 * builder's executor, streaming body chunks into an in-memory buffer until onSucceeded or
 * onFailed. Both of those first cancel the timeout task from CronetBridge and report only if the
 * cancel succeeds, so a result comes from here or from the timeout, not both. CronetBridge creates
 * a new instance for each request.
 */
package com.selteto.common.net.cronet;

import android.util.ArrayMap;

import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpResponse;
import com.selteto.common.util.log.SDKLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimerTask;

import org.chromium.net.CallbackException;
import org.chromium.net.CronetException;
import org.chromium.net.NetworkException;
import org.chromium.net.QuicException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataProviders;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class CronetCall {

    /**
     * Set by call once the request is built, and null before that. The timeout task checks for
     * null before cancelling.
     */
    private UrlRequest mUrlRequest;
    private static final String TAG = "BambooNetwork";
    private HttpBuilder.Builder mHttpBuilder;
    private TimerTask mTimerTask;

    /**
     * Accumulates the whole response body across reads. handleSucceed decodes it only after the
     * request succeeds.
     */
    private final ByteArrayOutputStream bytesReceived = new ByteArrayOutputStream();
    private final WritableByteChannel receiveChannel = Channels.newChannel(bytesReceived);

    private final UrlRequest.Callback callback =
            new UrlRequest.Callback() {
                @Override
                public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl)
                        throws Exception {
                    SDKLog.i(TAG, "onRedirectReceived method called.");
                    // You should call the request.followRedirect() method to continue
                    // processing the request.
                    request.followRedirect();
                }

                @Override
                public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
                    SDKLog.i(TAG, "onResponseStarted method called.");
                    // You should call the request.read() method before the request can be
                    // further processed. The following instruction provides a ByteBuffer
                    // object (used to hold the downloaded data) to the request.read() method.
                    // The same buffer can be reused for the whole request.
                    request.read(ByteBuffer.allocateDirect(mHttpBuilder.getCronetBufferSize()));
                }

                @Override
                public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) {
                    // flip switches the buffer from what Cronet wrote to reading it, and clear
                    // then empties it so the same buffer goes to the next read. The cast to Buffer
                    // keeps these calls bound to Buffer's methods, which avoids a missing-method
                    // error on runtimes older than the JDK used to build, where ByteBuffer
                    // overrides them.
                    try {
                        // You should keep reading the request until there's no more data.
                        ((Buffer) byteBuffer).flip();
                        receiveChannel.write(byteBuffer);
                        ((Buffer) byteBuffer).clear();
                        request.read(byteBuffer);
                    } catch (IOException e) {
                        // If writing fails, no further read is requested. The request then waits
                        // until the timeout task cancels it and reports 4004.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
                    print("onSucceeded", info, null);
                    // Cancelling the timeout here keeps the timer task from also reporting 4004
                    // for a finished request. If the task has already started, it reports instead.
                    if (!mTimerTask.cancel()) {
                        return;
                    }
                    handleSucceed(info);
                }

                @Override
                public void onFailed(UrlRequest urlRequest, UrlResponseInfo urlResponseInfo, CronetException e) {
                    if (urlResponseInfo != null) {
                        SDKLog.e(TAG, "onFailed: " + urlResponseInfo.getUrl());
                    }
                    print("onFailed", urlResponseInfo, e);
                    // As in onSucceeded, a timeout task that has already started reports instead.
                    if (!mTimerTask.cancel()) {
                        return;
                    }
                    handleFailed(e);
                }
            };

    public UrlRequest getUrlRequest() {
        return mUrlRequest;
    }

    /**
     * Precondition: timerTask is already scheduled. With no engine, the task is cancelled so it
     * cannot also fire, and the callback gets 4001. mTimerTask and mHttpBuilder are stored before
     * the request is built and started, because the Cronet callbacks read both.
     */
    public void call(HttpBuilder.Builder builder, TimerTask timerTask) {
        if (CronetBridge.get().cronetEngine == null) {
            timerTask.cancel();
            if (builder.getCallback() != null) {
                builder.getCallback().onFail(4001, "");
            }
            return;
        }
        mTimerTask = timerTask;
        mHttpBuilder = builder;
        UrlRequest.Builder requestBuilder = CronetBridge.get().cronetEngine
                .newUrlRequestBuilder(
                        mHttpBuilder.getUrl(),
                        callback,
                        HttpBuilder.getExecutorService());

        ArrayMap<String, String> requestProperty = mHttpBuilder.buildRequestPropertyMap();
        // A POST request with no Content-type header, in any letter case, gets the form-encoded
        // default. It is added to the map before the headers are copied onto the request.
        if ("POST".equals(mHttpBuilder.getMethod())
                && !mHttpBuilder.hasRequestPropertyIgnoreCase("Content-type")) {
            requestProperty.put("Content-type", "application/x-www-form-urlencoded");
        }
        if (requestProperty != null) {
            for (Map.Entry<String, String> field : requestProperty.entrySet()) {
                requestBuilder.addHeader(field.getKey(), field.getValue());
            }
        }
        // Only GET and POST set a method. Any other value leaves Cronet's default, which is GET
        // because no upload body is set.
        if ("GET".equals(mHttpBuilder.getMethod())) {
            get(requestBuilder);
        } else if ("POST".equals(mHttpBuilder.getMethod())) {
            post(requestBuilder);
        }
        // start returns at once. Results arrive later through callback on the builder's executor.
        mUrlRequest = requestBuilder.build();
        mUrlRequest.start();
    }

    private void get(UrlRequest.Builder requestBuilder) {
        requestBuilder.setHttpMethod(mHttpBuilder.getMethod());
    }

    private void post(UrlRequest.Builder requestBuilder) {
        // Raw bytes take precedence. Otherwise the request-args string is encoded with the
        // platform default charset by getBytes().
        UploadDataProvider dataProvider =
                mHttpBuilder.getBytes() != null ?
                        UploadDataProviders.create(mHttpBuilder.getBytes()) :
                        UploadDataProviders.create(mHttpBuilder.getRequestArgs().getBytes());
        requestBuilder.setUploadDataProvider(
                dataProvider,
                HttpBuilder.getExecutorService());
        requestBuilder.setHttpMethod(mHttpBuilder.getMethod());
    }

    /**
     * The response's HTTP status is reported with it, so HttpResponse fails any status but 200.
     * The body is decoded as UTF-8.
     */
    private void handleSucceed(UrlResponseInfo info) {
        byte[] responseBytes = bytesReceived.toByteArray();
        SDKLog.e(TAG, "body length: " + responseBytes.length);
        // An empty body decodes to an empty string, not null.
        String responseBody = new String(responseBytes, StandardCharsets.UTF_8);
        HttpResponse.Result result = new HttpResponse.Result();
        result.data = responseBody;
        result.code = info.getHttpStatusCode();
        new HttpResponse().receive(mHttpBuilder, result);
        free();
    }

    /**
     * Maps Cronet failures to SDK codes. Callback exceptions and non-network exceptions give 4001.
     * Network error code 1 gives 4005, 2 and 5 give 4002, and 4 and 6 give 4004. Code 3 from a
     * QUIC exception and code 11 give 4001 with a detailed code in errorMsg, and any other code
     * gives 4001.
     */
    private void handleFailed(CronetException e) {
        int code;
        String msg;
        HttpResponse.Result result = new HttpResponse.Result();
        if (e instanceof CallbackException) {
            msg = e.getMessage();
            code = 4001;
            result.errorMsg = msg;
            result.code = code;
        } else if (e instanceof NetworkException) {
            NetworkException networkException = (NetworkException) e;
            int netErrCode = networkException.getErrorCode();
            msg = e.getMessage();
            // Example: a QuicException with code 3 yields 4001 with errorMsg set to QUIC: followed
            // by its detailed code. A plain NetworkException with code 3 falls through to the last
            // else and gets 4001 with the exception message.
            if (netErrCode == NetworkException.ERROR_NETWORK_CHANGED && e instanceof QuicException) {
                QuicException quicException = (QuicException) e;
                result.code = 4001;
                result.errorMsg = "QUIC:" + quicException.getQuicDetailedErrorCode();
            } else if (netErrCode == NetworkException.ERROR_OTHER) {
                result.code = 4001;
                result.errorMsg = "Cronet:" + networkException.getCronetInternalErrorCode();
            } else {
                result.errorMsg = msg;
                if (netErrCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED) {
                    result.code = 4005;
                } else if (netErrCode == NetworkException.ERROR_INTERNET_DISCONNECTED || netErrCode == NetworkException.ERROR_CONNECTION_CLOSED) {
                    result.code = 4002;
                } else if (netErrCode == NetworkException.ERROR_TIMED_OUT || netErrCode == NetworkException.ERROR_CONNECTION_TIMED_OUT) {
                    result.code = 4004;
                } else {
                    result.code = 4001;
                }
            }
        } else {
            msg = e.getMessage();
            code = 4001;
            result.errorMsg = msg;
            result.code = code;
        }
        // Each branch sets code and errorMsg and leaves data untouched before the result is
        // delivered.
        new HttpResponse().receive(mHttpBuilder, result);
        free();
    }

    /**
     * Called after delivery on both the success and failure paths. An IOException from closing is
     * only printed.
     */
    private void free() {
        try {
            bytesReceived.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void print(String from, UrlResponseInfo urlResponseInfo, CronetException e) {
    }

}
