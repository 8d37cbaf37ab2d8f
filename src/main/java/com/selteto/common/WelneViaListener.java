package com.selteto.common;

/**
 * Generic asynchronous result: exactly one of the two methods is called.
 */
public interface WelneViaListener<T> {

    void onComplete(T result);

    void onError(int code, String msg);
}
