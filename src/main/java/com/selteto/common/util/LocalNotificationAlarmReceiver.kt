/*
 * Shows a local notification as soon as an alarm broadcast arrives, taking its title, message and
 * ID from the intent through NotificationUtil's intent helpers, which also receive a null intent
 * as is.
 */
package com.selteto.common.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class LocalNotificationAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        NotificationUtil.showNotificationNow(
            context.applicationContext,
            NotificationUtil.intentTitle(intent),
            NotificationUtil.intentMessage(intent),
            NotificationUtil.intentNotificationId(intent)
        )
    }
}
