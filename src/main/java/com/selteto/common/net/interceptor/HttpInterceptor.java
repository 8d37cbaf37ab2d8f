/*
 * Defines the hooks that an HttpURLConnection request passes through. They rewrite the body before
 * sending, offer an optional header hook that does nothing by default, and handle the result after
 * a response or a failure.
 */
package com.selteto.common.net.interceptor;

import android.util.ArrayMap;

import com.selteto.common.net.HttpResponse;

import java.net.HttpURLConnection;

public interface HttpInterceptor {
    byte[] beforeRequest(HttpURLConnection connection, byte[] body);

    default void beforeRequestHeaders(String url, String method, ArrayMap<String, String> headers) {
    }

    HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result);

    HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception requestFailureException, byte[] requestBody, HttpResponse.Result result);
}
