/*
 * Keeps one process-wide download notification and routes show, cancel and destroy calls to it.
 * The first show creates the notification lazily from the application context, and later shows
 * update the same object. destroy cancels the notification and drops it, so the next show builds a
 * new one.
 */
package com.selteto.ui.manager

import android.app.PendingIntent
import android.content.Context
import com.selteto.ui.notification.BambooDownloadNotification

/**
 * 苍浪通知管理器
 *
 * 管理下载通知
 *
 */
class BambooNotificationManager private constructor() {

    companion object {
        /**
         * Created on first access to instance, under a lock.
         */
        val instance: BambooNotificationManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            BambooNotificationManager()
        }
    }

    // 下载通知
    private var downloadNotification: BambooDownloadNotification? = null

    /**
     * 显示下载通知
     * 如果通知已存在则更新进度，否则创建新通知
     *
     * @param context 上下文
     * @param title 标题
     * @param progress 当前进度
     * @param max 最大进度，默认100
     * @param pendingIntent 点击通知的操作
     */
    fun showDownloadNotification(
        context: Context,
        title: String,
        progress: Int,
        max: Int = 100,
        pendingIntent: PendingIntent? = null
    ) {
        if (downloadNotification == null) {
            // Using the application context keeps the long-lived singleton from holding on to a
            // caller's Activity.
            downloadNotification = BambooDownloadNotification(context.applicationContext)
        }

        downloadNotification?.show(
            title = title,
            progress = progress,
            max = max,
            pendingIntent = pendingIntent
        )
    }

    /**
     * 取消下载通知
     */
    fun cancelDownloadNotification() {
        // Does nothing if no notification has been shown yet; the object is kept, so a later show
        // reuses it.
        downloadNotification?.cancel()
    }

    /**
     * 销毁所有通知（清空资源）
     */
    fun destroy() {
        cancelDownloadNotification()
        // Dropping the reference makes the next show build a fresh notification.
        downloadNotification = null
    }
}
