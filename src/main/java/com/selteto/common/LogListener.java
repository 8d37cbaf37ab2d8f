package com.selteto.common;

/**
 * Receives every SDK log line at its level, in addition to logcat. See SDKLog#setLogListener.
 */
public interface LogListener {

    void e(String msg);

    void w(String msg);

    void i(String msg);

    void d(String msg);

    void v(String msg);
}
