/*
 * A single callback that hands a token string to its implementer.
 */
package com.welnevia.listener;

public interface FCMNotificationListener {
    void onFcmToken(String token);
}
