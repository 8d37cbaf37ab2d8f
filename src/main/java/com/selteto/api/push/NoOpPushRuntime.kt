/*
 * Implements PushRuntime so that it does nothing: initialization is ignored, currentToken always
 * returns null, and every local notification request returns false.
 */
package com.selteto.api.push

import android.content.Context

internal object NoOpPushRuntime : PushRuntime {
    override fun initialize(context: Context, config: PushConfig) {
    }

    override fun currentToken(context: Context): String? {
        return null
    }

    override fun showLocalNotification(
        context: Context,
        notifyId: Long,
        title: String,
        message: String,
        delayMillis: Long,
        extras: String?,
    ): Boolean {
        return false
    }
}
