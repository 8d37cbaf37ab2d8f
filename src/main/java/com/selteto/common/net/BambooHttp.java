/*
 * Static factories that return an HttpBuilder.Builder already holding a URL and the signature
 * interceptor, and in some variants a log-report interceptor and an argument string. Path variants
 * join the path onto the host from Host with no separator added, while absolute variants take the
 * full URL.
 */
package com.selteto.common.net;

import android.text.TextUtils;

import com.selteto.common.net.config.Host;
import com.selteto.common.net.interceptor.HttpLogReportInterceptor;

/**
 * HTTP 构造器门面。
 */
public final class BambooHttp {

    private BambooHttp() {
    }

    public static String getBaseUrl() {
        return Host.getBambooHost();
    }

    /**
     * Defaults to the logging variant.
     */
    public static HttpBuilder.Builder createBuilder(String path, String args) {
        return createBuilderWithLog(path, args);
    }

    public static HttpBuilder.Builder createBuilderWithLog(String path, String args) {
        // Signature is added before logging, so the interceptor list keeps that order; each call
        // creates a new log interceptor.
        HttpBuilder.Builder builder = HttpBuilder.newBuilder()
                .setUrl(getBaseUrl() + path)
                .enableSignature()
                .addInterceptor(new HttpLogReportInterceptor());
        // Null or empty args are skipped, which leaves the argument buffer empty.
        if (!TextUtils.isEmpty(args)) {
            builder.setArgs(args);
        }
        return builder;
    }

    public static HttpBuilder.Builder createBuilderNoLog(String path, String args) {
        HttpBuilder.Builder builder = HttpBuilder.newBuilder()
                .setUrl(getBaseUrl() + path)
                .enableSignature();
        if (!TextUtils.isEmpty(args)) {
            builder.setArgs(args);
        }
        return builder;
    }

    public static HttpBuilder.Builder createAbsoluteBuilder(String url) {
        return HttpBuilder.newBuilder()
                .setUrl(url)
                .enableSignature();
    }

    public static HttpBuilder.Builder createAbsoluteBuilderWithLog(String url) {
        return createAbsoluteBuilder(url)
                .addInterceptor(new HttpLogReportInterceptor());
    }

    public static HttpBuilder.Builder createPathBuilderWithLogNoCommonParams(String path) {
        return createPathBuilderNoCommonParams(path)
                .addInterceptor(new HttpLogReportInterceptor());
    }

    /**
     * Gives the same result as createBuilderNoLog with empty args.
     */
    public static HttpBuilder.Builder createPathBuilderNoCommonParams(String path) {
        return HttpBuilder.newBuilder()
                .setUrl(getBaseUrl() + path)
                .enableSignature();
    }
}
