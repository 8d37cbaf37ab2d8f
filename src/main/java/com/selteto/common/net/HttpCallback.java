package com.selteto.common.net;

/**
 * Result of an HTTP call. Unless wrapped in HttpBuilder.MainThreadHttpCallback, it is called on
 * the thread that ran the request.
 */
public interface HttpCallback {

    void onSuccess(String result);

    void onFail(int code, String msg);
}
