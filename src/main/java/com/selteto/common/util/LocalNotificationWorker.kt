/*
 * WorkManager job that reads a local notification's title, message and ID from its input data,
 * logs the ID and shows the notification at once. It returns success as soon as
 * showNotificationNow returns, so WorkManager does not retry it.
 */
package com.selteto.common.util

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.selteto.common.util.log.SDKLog

class LocalNotificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val notificationId = NotificationUtil.inputNotificationId(inputData)
        SDKLog.i("LocalNotificationWorker", "doWork: WorkManager 已触发，notificationId=$notificationId")
        NotificationUtil.showNotificationNow(
            applicationContext,
            NotificationUtil.inputTitle(inputData),
            NotificationUtil.inputMessage(inputData),
            notificationId
        )
        return Result.success()
    }
}
