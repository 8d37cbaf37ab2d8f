package com.selteto.common;

/**
 * Result of a share request.
 */
public interface SharedCallback {

    /**
     * The share could not be done.
     *
     * @param code error code, -1 when the share runtime threw
     * @param msg  reason
     */
    void onFail(int code, String msg);
}
