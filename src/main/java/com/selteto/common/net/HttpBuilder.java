/*
 * Builds and sends one HTTP request. Builder collects a URL (absolute, or host plus path), a raw
 * key=value&... argument string, an optional body, headers, interceptors, the method and a
 * callback. doPost or doGet wraps that same Builder in an HttpBuilder, and callHttp checks
 * connectivity before running an HttpCall on a shared cached pool or on the caller's thread.
 * getRequestArgs adds extra parameters for certain hosts and caches the result, and each setter
 * that changes URL, args, body or interceptors clears that cache. MainThreadHttpCallback forwards
 * results to the main looper.
 */
package com.selteto.common.net;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.net.interceptor.ErrorLogInterceptor;
import com.selteto.common.net.interceptor.HttpInterceptor;
import com.selteto.common.net.interceptor.SignatureInterceptor;
import com.selteto.common.util.AppInfoUtil;
import com.selteto.common.util.log.SDKLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP 请求构造器。
 */
public class HttpBuilder {

    public static final String TAG = "BambooNetwork";

    /**
     * 全局开关：禁用 QUIC 协议。
     */
    public static boolean DISABLE_QUIC;

    /**
     * Shared by every request; a cached pool starts threads on demand and reuses idle ones, with
     * no fixed cap.
     */
    static final ExecutorService mExecutorService = Executors.newCachedThreadPool();
    /**
     * Keys that getRequestArgs appends only when the caller has not already set them.
     */
    private static final String PARAM_GAME_INFO = "game_info";
    private static final String PARAM_GAME_INFO_STRING = "game_info_string";
    private static final String PARAM_DID = "did";
    private static final String PARAM_TA_PROPERTIES = "ta_properties";
    /**
     * Holds the Builder itself, not a copy, so changes made to it after doPost or doGet still
     * reach the request.
     */
    private final Builder mBuilder;

    public HttpBuilder(Builder builder) {
        mBuilder = builder;
    }

    public void callHttp() {
        callHttp(true);
    }

    public void callHttp(boolean isAsync) {
        // An offline request fails at once on the caller's thread with code 4002 and an empty
        // message, even when isAsync is true; with no callback nothing is reported.
        if (!NetworkHelper.isNetworkConnected()) {
            HttpCallback cb = mBuilder.mHttpCallback;
            if (cb != null) {
                cb.onFail(4002, "");
            }
            return;
        }
        HttpCallRunnable callRunnable = new HttpCallRunnable(mBuilder);
        // Synchronous mode blocks the caller until HttpCall returns.
        if (isAsync) {
            mExecutorService.submit(callRunnable);
        } else {
            callRunnable.run();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static ExecutorService getExecutorService() {
        return mExecutorService;
    }

    static class HttpCallRunnable implements Runnable {
        private final Builder builder;

        public HttpCallRunnable(Builder builder) {
            this.builder = builder;
        }

        @Override
        public void run() {
            // A new HttpCall is built on each run and reads the Builder's state at that moment.
            new HttpCall(builder).call();
        }
    }

    public static class Builder {
        static final String METHOD_POST = "POST";

        static final String METHOD_GET = "GET";

        private String mHost;
        private String mPath;
        /**
         * A null value means the cache is stale, and getRequestArgs rebuilds and stores it.
         */
        private String mRequestArgsCache;

        private final StringBuilder mHttpArgsStrBuilder = new StringBuilder();

        private String mUrl;

        private HttpCallback mHttpCallback;
        private String mMethod;

        private byte[] bytes;

        /**
         * Defaults to 512; setCronetBufferSize raises anything below 64 to 64 and sets no upper
         * bound.
         */
        private int mCronetBufferSize = 512;

        private ArrayMap<String, String> mRequestPropertyMap;

        private List<HttpInterceptor> interceptors;

        Builder() {

        }

        /**
         * 设置请求头。
         */
        public Builder setRequestProperty(String key, String value) {
            if (mRequestPropertyMap == null) {
                mRequestPropertyMap = new ArrayMap<>();
            }
            mRequestPropertyMap.put(key, value);
            return this;
        }

        /**
         * May return null when no header was set, whereas getOrCreateRequestPropertyMap never
         * does.
         */
        public ArrayMap<String, String> getRequestPropertyMap() {
            return mRequestPropertyMap;
        }

        ArrayMap<String, String> getOrCreateRequestPropertyMap() {
            if (mRequestPropertyMap == null) {
                mRequestPropertyMap = new ArrayMap<>();
            }
            return mRequestPropertyMap;
        }

        /**
         * 设置请求参数。
         */
        public Builder setArgs(String httpArgsStr) {
            // The text is appended as is with no '&' inserted, so setArgs("a=1") followed by
            // setArgs("b=2") yields a=1b=2.
            mHttpArgsStrBuilder.append(httpArgsStr);
            mRequestArgsCache = null;
            return this;
        }

        /**
         * 设置请求体。
         */
        public Builder setBytes(byte[] data) {
            this.bytes = data;
            mRequestArgsCache = null;
            return this;
        }

        /**
         * 追加或替换一个请求参数。
         */
        public Builder putArgs(String key, Object value) {
            // A null or empty key is dropped silently.
            if (key == null || key.length() <= 0) {
                return this;
            }

            appendArgs(key, value);
            return this;
        }

        private void appendArgs(String key, Object value) {
            // A null value becomes an empty one, so putArgs("k", null) writes k=.
            String valueString = value == null ? "" : String.valueOf(value);
            if (replaceExistingArg(key, valueString)) {
                mRequestArgsCache = null;
                return;
            }

            // '&' goes only between pairs and never leads the string.
            if (mHttpArgsStrBuilder.length() > 0) {
                mHttpArgsStrBuilder.append("&");
            }

            mHttpArgsStrBuilder.append(key).append("=");
            mHttpArgsStrBuilder.append(valueString);
            mRequestArgsCache = null;
        }

        /**
         * Walks the buffer segment by segment between '&'s and replaces the value of the first
         * segment whose text before '=' equals key. For a=1&bb=2 and key bb, segment 0..3 has key
         * a and is skipped; segment 4..8 has '=' at 6 and key bb, so characters 7..8 become the
         * new value. A segment with no '=' inside it never matches.
         */
        private boolean replaceExistingArg(String key, String value) {
            int length = mHttpArgsStrBuilder.length();
            int start = 0;
            while (start < length) {
                int end = mHttpArgsStrBuilder.indexOf("&", start);
                if (end < 0) {
                    end = length;
                }
                int equals = mHttpArgsStrBuilder.indexOf("=", start);
                // equals < end rejects an '=' found in a later segment, and equals > start rejects
                // a segment that starts with '=' (an empty key).
                if (equals > start && equals < end && key.contentEquals(mHttpArgsStrBuilder.subSequence(start, equals))) {
                    mHttpArgsStrBuilder.replace(equals + 1, end, value);
                    return true;
                }
                start = end + 1;
            }
            return false;
        }

        public Builder setHost(String host) {
            mHost = host;
            mRequestArgsCache = null;
            return this;
        }

        public Builder setPath(String path) {
            mPath = path;
            mRequestArgsCache = null;
            return this;
        }

        /**
         * 直接设置绝对 URL。
         */
        public Builder setUrl(String url) {
            this.mUrl = url;
            mRequestArgsCache = null;
            return this;
        }

        public Builder setCronetBufferSize(int bufferSize) {
            if (bufferSize < 64) {
                bufferSize = 64;
            }
            this.mCronetBufferSize = bufferSize;
            return this;
        }

        /**
         * Checks by class, so repeat calls add the shared instance only once.
         */
        public Builder enableSignature() {
            if (!hasInterceptor(SignatureInterceptor.class)) {
                addInterceptor(SignatureInterceptor.getInstance());
            }
            return this;
        }

        /**
         * Returns a new HttpBuilder over this same Builder, so a later doGet on it also changes
         * the method this one sees.
         */
        public HttpBuilder doPost(HttpCallback httpCallback) {
            mMethod = METHOD_POST;
            mHttpCallback = httpCallback;
            return new HttpBuilder(this);
        }

        public HttpBuilder doGet(HttpCallback httpCallback) {
            mMethod = METHOD_GET;
            mHttpCallback = httpCallback;
            return new HttpBuilder(this);
        }

        /**
         * A non-empty absolute URL wins over host and path. Otherwise empty parts are only logged
         * and the joined string is still returned, so a null host yields text starting with null.
         */
        public String getUrl() {
            if (mUrl != null && mUrl.length() > 0) {
                return mUrl;
            }

            if (mHost == null || mHost.length() <= 0) {
                //表示 host 为空，提示错误
                SDKLog.e(TAG, "Host is empty");

            }
            if (mPath == null || mPath.length() <= 0) {
                //表示 path 为空，提示错误
                SDKLog.e(TAG, "Path is empty");
            }

            return mHost + mPath;
        }

        public String getArgs() {
            return mHttpArgsStrBuilder.toString();
        }

        /**
         * Returns the cached value when present. Extra parameters are skipped when a body is set,
         * an ErrorLogInterceptor is attached, or the host does not qualify. Otherwise game_info,
         * game_info_string and did are added, and ta_properties only when non-empty, each only if
         * absent; e.g. a=1 becomes a=1&game_info=...&game_info_string=...&did=.... The result
         * stays cached until a mutator clears it, so later changes in AppInfoUtil's values are not
         * picked up.
         */
        public String getRequestArgs() {
            String cachedArgs = mRequestArgsCache;
            if (cachedArgs != null) {
                return cachedArgs;
            }

            String args = getArgs();
            if (bytes != null || hasInterceptor(ErrorLogInterceptor.class) || !shouldAppendGameInfoParams()) {
                mRequestArgsCache = args;
                return args;
            }
            String gameInfoContent = AppInfoUtil.getUrlEncodedGameInfoContent();
            args = appendParamIfAbsent(args, PARAM_GAME_INFO, gameInfoContent);
            args = appendParamIfAbsent(args, PARAM_GAME_INFO_STRING, AppInfoUtil.getUrlEncodedDecryptedAppInfoContent());
            args = appendParamIfAbsent(args, PARAM_DID, AppInfoUtil.getUrlEncodedDeviceId());
            String taProperties = TaPropertiesParam.getUrlEncodedValue();
            if (!TextUtils.isEmpty(taProperties)) {
                args = appendParamIfAbsent(args, PARAM_TA_PROPERTIES, taProperties);
            }

            mRequestArgsCache = args;
            return args;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public HttpCallback getCallback() {
            return mHttpCallback;
        }

        public String getMethod() {
            return mMethod;
        }

        public int getCronetBufferSize() {
            return mCronetBufferSize;
        }

        /**
         * A null interceptor is ignored, but duplicates are kept, and list order is the order
         * buildRequestPropertyMap calls them in. The cache is cleared because adding an
         * ErrorLogInterceptor changes what getRequestArgs returns.
         */
        public Builder addInterceptor(HttpInterceptor interceptor) {
            if (interceptor == null) {
                return this;
            }

            if (interceptors == null) {
                interceptors = new ArrayList<>();
            }

            interceptors.add(interceptor);
            mRequestArgsCache = null;
            return this;
        }

        public Builder addInterceptors(List<HttpInterceptor> interceptors) {
            if (interceptors == null || interceptors.isEmpty()) {
                return this;
            }

            if (this.interceptors == null) {
                this.interceptors = new ArrayList<>();
            }

            // The elements are copied into this Builder's own list, and the caller's list is not
            // kept.
            this.interceptors.addAll(interceptors);
            mRequestArgsCache = null;
            return this;
        }

        List<HttpInterceptor> getInterceptors() {
            return interceptors;
        }

        /**
         * Passes the Builder's own header map to each interceptor in order, so edits accumulate
         * and persist; calling this twice runs every interceptor twice on the same map.
         */
        public ArrayMap<String, String> buildRequestPropertyMap() {
            ArrayMap<String, String> requestPropertyMap = getOrCreateRequestPropertyMap();
            if (interceptors != null) {
                for (HttpInterceptor interceptor : interceptors) {
                    interceptor.beforeRequestHeaders(getUrl(), getMethod(), requestPropertyMap);
                }
            }
            return requestPropertyMap;
        }

        /**
         * Uses a linear scan because ArrayMap key lookup is case-sensitive; e.g. a stored
         * Content-Type matches content-type.
         */
        public boolean hasRequestPropertyIgnoreCase(String key) {
            if (mRequestPropertyMap == null || mRequestPropertyMap.isEmpty()) {
                return false;
            }

            for (int i = 0; i < mRequestPropertyMap.size(); i++) {
                String currentKey = mRequestPropertyMap.keyAt(i);
                if (currentKey != null && currentKey.equalsIgnoreCase(key)) {
                    return true;
                }
            }
            return false;
        }

        private boolean hasInterceptor(Class<? extends HttpInterceptor> interceptorClass) {
            if (interceptors == null || interceptors.isEmpty()) {
                return false;
            }

            for (HttpInterceptor interceptor : interceptors) {
                // isInstance also matches subclasses.
                if (interceptorClass.isInstance(interceptor)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Uses a suffix match on the parsed host, so any host ending with either domain qualifies.
         * A URL that fails to parse, such as nullnull from an empty host and path, throws and is
         * treated as false.
         */
        private boolean shouldAppendGameInfoParams() {
            try {
                URL url = new URL(getUrl());
                String host = url.getHost();
                if (TextUtils.isEmpty(host)) {
                    return false;
                }
                return host.endsWith("sdk-platform.example") || host.endsWith("game-platform.example");
            } catch (Exception ignored) {
                return false;
            }
        }

        private String appendParamIfAbsent(String args, String key, String value) {
            if (hasParam(args, key)) {
                return args;
            }
            String param = key + "=" + value;
            // Empty args get the pair alone, without a leading '&'.
            if (TextUtils.isEmpty(args)) {
                return param;
            }
            return args + "&" + param;
        }

        private boolean hasParam(String args, String key) {
            if (TextUtils.isEmpty(args) || TextUtils.isEmpty(key)) {
                return false;
            }
            // The key must start the string or follow '&', so did does not match inside xdid=1.
            return args.startsWith(key + "=") || args.contains("&" + key + "=");
        }
    }

    /**
     * Forwards each result to the wrapped callback by posting it to the main looper; with a null
     * delegate the results are dropped.
     */
    public static class MainThreadHttpCallback implements HttpCallback {

        private final HttpCallback httpCallback;

        /**
         * Shared by all instances and bound to the main looper when the class loads.
         */
        private static final Handler handler = new Handler(Looper.getMainLooper());

        public MainThreadHttpCallback(HttpCallback httpCallback) {
            this.httpCallback = httpCallback;
        }

        @Override
        public void onSuccess(String resultStr) {
            if (httpCallback != null) {
                handler.post(() -> httpCallback.onSuccess(resultStr));
            }
        }

        @Override
        public void onFail(int errCode, String errMessage) {
            if (httpCallback != null) {
                handler.post(() -> httpCallback.onFail(errCode, errMessage));
            }
        }
    }
}
