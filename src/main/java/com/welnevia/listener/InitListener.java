package com.welnevia.listener;

/**
 * The result of the client side's SDK init, for the host that started it with BambooMicro.init.
 */
public interface InitListener {
    void onSuccess();

    void onFail(int code, String msg);
}
