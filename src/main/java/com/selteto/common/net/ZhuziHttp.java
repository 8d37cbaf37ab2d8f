/*
 * Factory for signed HttpBuilder.Builder requests against Host.getZhuziHost(). The variants differ
 * only in whether the URL is host plus path or absolute, and in whether an
 * HttpLogReportInterceptor is attached. createBuilder is the same as createBuilderWithLog.
 */
package com.selteto.common.net;

import android.text.TextUtils;

import com.selteto.common.net.config.Host;
import com.selteto.common.net.interceptor.HttpLogReportInterceptor;

public final class ZhuziHttp {

    private ZhuziHttp() {
    }

    public static String getBaseUrl() {
        return Host.getZhuziHost();
    }

    public static HttpBuilder.Builder createBuilder(String path, String params) {
        return createBuilderWithLog(path, params);
    }

    /**
     * path is a path appended to the Zhuzi host. Null or empty params leave the args unset.
     * Requests are signed and carry the log-report interceptor.
     */
    public static HttpBuilder.Builder createBuilderWithLog(String path, String params) {
        // The path is appended as-is with no separator added, so it must carry any leading slash
        // the host lacks.
        HttpBuilder.Builder builder = HttpBuilder.newBuilder()
                .setUrl(getBaseUrl() + path)
                .enableSignature()
                .addInterceptor(new HttpLogReportInterceptor());
        if (!TextUtils.isEmpty(params)) {
            builder.setArgs(params);
        }
        return builder;
    }

    public static HttpBuilder.Builder createBuilderNoLog(String path, String params) {
        HttpBuilder.Builder builder = HttpBuilder.newBuilder()
                .setUrl(getBaseUrl() + path)
                .enableSignature();
        if (!TextUtils.isEmpty(params)) {
            builder.setArgs(params);
        }
        return builder;
    }

    /**
     * Takes a full URL and ignores the host; signature is still enabled, and no log interceptor is
     * added unless createAbsoluteBuilderWithLog is used.
     */
    public static HttpBuilder.Builder createAbsoluteBuilder(String url) {
        return HttpBuilder.newBuilder()
                .setUrl(url)
                .enableSignature();
    }
    public static HttpBuilder.Builder createAbsoluteBuilderWithLog(String url) {
        return createAbsoluteBuilder(url).addInterceptor(new HttpLogReportInterceptor());
    }
}
