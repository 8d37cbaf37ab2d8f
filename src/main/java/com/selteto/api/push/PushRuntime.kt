/*
 * Contract a push backend implements for PushManager: initialization from a PushConfig, token
 * lookup, and local-notification creation. The callback overload has a default that wraps the
 * boolean overload, so an implementation only has to provide the plain one.
 */
package com.selteto.api.push

import android.content.Context

/**
 * 推送 runtime 抽象。
 */
public interface PushRuntime {
    /**
     * 初始化推送运行时。
     */
    public fun initialize(context: Context, config: PushConfig)

    /**
     * 获取当前 token。
     */
    public fun currentToken(context: Context): String?

    /**
     * 创建一条本地通知。
     *
     * @return true 表示已提交给本地推送 runtime。
     */
    public fun showLocalNotification(
        context: Context,
        notifyId: Long,
        title: String,
        message: String,
        delayMillis: Long,
        extras: String?,
    ): Boolean

    /**
     * 创建一条本地通知，并通过回调返回处理结果。
     *
     * 默认实现仅在请求被拒绝时回调失败结果。
     */
    public fun showLocalNotification(
        context: Context,
        notifyId: Long,
        title: String,
        message: String,
        delayMillis: Long,
        extras: String?,
        callback: PushLocalNotificationCallback?,
    ): Boolean {
        val success = showLocalNotification(context, notifyId, title, message, delayMillis, extras)
        // When the plain overload returns false, the callback receives code -1. When it returns
        // true, the default never calls the callback, so success is reported only by the return
        // value.
        if (!success) {
            callback?.onResult(
                PushLocalNotificationResult(
                    success = false,
                    code = -1,
                    message = "local notification request rejected",
                ),
            )
        }
        return success
    }
}
