/*
 * Receives the push token, which may be null, and notification payloads keyed by an int id.
 */
package com.selteto.api.push

import android.os.Bundle

interface PushListener {
    fun onPushToken(token: String?)
    fun onNotificationData(notifyId: Int, bundle: Bundle?)
}
