/*
 * Holds a local notification outcome: a success flag, a numeric code and an optional message.
 */
package com.selteto.api.push

data class PushLocalNotificationResult(
    val success: Boolean,
    val code: Int,
    val message: String?,
)
