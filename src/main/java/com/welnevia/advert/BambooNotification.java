/*
 * Holds a push-notification listener and a push token, and hands the stored token to a listener as
 * soon as one is registered. It also defines the account-type names meant to be passed as
 * accountType to setUserInfo.
 */
package com.welnevia.advert;

import android.content.Context;
import android.text.TextUtils;

import com.welnevia.listener.FCMNotificationListener;

public class BambooNotification {
    private static final String TAG = "BambooNotification";
    /**
     * 命名为用户的openId
     */
    public static final String ACCOUNT_TYPE_OPEN_ID = "ACCOUNT_OPEN_ID";
    /**
     * 命名为用户的角色id
     */
    public static final String ACCOUNT_TYPE_ROLE = "ACCOUNT_ROLE";
    /**
     * 命名为用户的sdkuid
     */
    public static final String ACCOUNT_TYPE_UID = "ACCOUNT_SDK_UID";
    private FCMNotificationListener notificationListener;
    /**
     * The push token that setNotificationListener hands to a newly registered listener.
     */
    public String XGToken;

    private boolean isPushToken;

    public boolean isEmpty(String str) {
        // Returns true for null or a zero-length string.
        return str == null || str.length() == 0;
    }

    public void setNotificationListener(FCMNotificationListener listener) {
        notificationListener=listener;
        // A listener registered before a token is stored gets no callback here, and passing null
        // replaces the stored listener with null.
        if(listener!=null&&!TextUtils.isEmpty(XGToken)){
            listener.onFcmToken(XGToken);
        }
    }

    private void enableOtherPush(Context context) {
    }

    private void pushToken(Context context){
    }

    public void setUserInfo(Context context, String accountType, String accountValue) {
    }

    public void init(Context context) {
    }
}
