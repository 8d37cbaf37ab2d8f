/*
 * Receives the outcome of a local notification as a single result object.
 */
package com.selteto.api.push

interface PushLocalNotificationCallback {
    fun onResult(result: PushLocalNotificationResult)
}
