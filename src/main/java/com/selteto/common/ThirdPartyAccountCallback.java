/*
 * Receives results from a third-party account flow, with one success method and one error method
 * each for login, logout, switch, init and exit.
 */
package com.selteto.common;

import com.selteto.common.model.ThirdPartyUserInfo;

public interface ThirdPartyAccountCallback {
    void onLoginComplete(ThirdPartyUserInfo thirdPartyUserInfo);
    void onLoginError(int code, String msg);
    /**
     * Default no-op, so implementers need not override it.
     */
    default void onLoginWaitingForUserAction() {
    }

    void onLogoutComplete();
    void onLogoutError(int code, String msg);

    void onSwitchComplete(ThirdPartyUserInfo thirdPartyUserInfo);
    void onSwitchError(int code, String msg);

    void onInitComplete();
    void onInitError(int code, String msg);
    void onExitComplete();
    void onExitError(int code, String msg);
}
