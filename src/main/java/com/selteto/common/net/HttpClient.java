/*
 * Reports an error log. errorReport posts to /log/error under Host.getBambooHost() with an
 * ErrorLogInterceptor carrying the log. A null log returns without any request or callback.
 */
package com.selteto.common.net;

import com.selteto.common.exception.BambooLog;
import com.selteto.common.net.config.Host;
import com.selteto.common.net.interceptor.ErrorLogInterceptor;

public class HttpClient {
    private static final String TAG = "HttpClient";

    private static String getUrl() {
        return Host.getBambooHost();
    }

    public static void errorReport(BambooLog log, HttpCallback callback) {
        if (log == null) return;
        String url = getUrl() + "/log/error";
        HttpBuilder.newBuilder()
                .setUrl(url)
                .addInterceptor(new ErrorLogInterceptor(log))
                .doPost(callback).callHttp(true);
    }

}
