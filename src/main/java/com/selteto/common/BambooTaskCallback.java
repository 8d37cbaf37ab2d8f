package com.selteto.common;

/**
 * Result of an asynchronous task: exactly one of the two methods is called.
 */
public interface BambooTaskCallback<T> {

    void onComplete(T result);

    void onError(int code, String message);
}
