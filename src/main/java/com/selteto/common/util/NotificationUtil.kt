package com.selteto.common.util

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.selteto.common.permission.PermissionHelper
import com.selteto.common.util.log.SDKLog
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 本地通知发送工具。
 *
 * 提供即时通知、WorkManager 延时通知，以及基于 AlarmManager 的
 * set / setRepeating / setExact / setExactAndAllowWhileIdle / setAlarmClock 延时通知。
 */
object NotificationUtil {
    private const val TAG = "NotificationUtil"

    /**
     * 默认通知标题，在调用方未提供有效标题时使用。
     */
    private const val DEFAULT_TITLE = "示例应用"

    /**
     * 默认通知正文，在调用方未提供有效消息时使用。
     */
    private const val DEFAULT_MESSAGE = "你有一条新的本地通知"

    /**
     * WorkManager 输入数据中的通知 ID key。
     */
    private const val KEY_NOTIFICATION_ID = "notification_id"

    /**
     * WorkManager 输入数据中的通知标题 key。
     */
    private const val KEY_TITLE = "title"

    /**
     * WorkManager 输入数据中的通知正文 key。
     */
    private const val KEY_MESSAGE = "message"

    /**
     * 本地通知渠道 ID，固定用于复用同一个通知渠道。
     */
    private const val DEFAULT_CHANNEL_ID = "bamboo_common_local_notification"

    /**
     * 本地通知渠道名称，用于系统通知渠道设置页展示。
     */
    private const val DEFAULT_CHANNEL_NAME = "通用通知"

    /**
     * 本地通知渠道描述，用于系统通知渠道设置页展示。
     */
    private const val DEFAULT_CHANNEL_DESCRIPTION = "常规本地通知"

    /**
     * AlarmManager 到达触发时间后，用于让接收器展示通知的 action。
     */
    private const val ACTION_SHOW_LOCAL_NOTIFICATION_BY_ALARM =
        "com.selteto.common.action.SHOW_LOCAL_NOTIFICATION_BY_ALARM"

    /**
     * 表示一次本地通知展示请求需要的参数。
     */
    private data class LocalNotificationRequest(
        val context: Context,
        val title: String,
        val message: String,
        val notificationId: Int,
    )

    /**
     * AlarmManager 调度方式，包含最低 API 要求以及是否需要精确闹钟权限。
     */
    private enum class AlarmScheduleMethod(
        val methodName: String,
        val minApi: Int,
        val requiresExactAlarmPermission: Boolean,
    ) {
        /**
         * minApi is compared against SDK_INT before any AlarmManager call.
         * requiresExactAlarmPermission adds the exact-alarm permission check.
         */
        SET("AlarmManager.set()", Build.VERSION_CODES.BASE, false),
        SET_REPEATING("AlarmManager.setRepeating()", Build.VERSION_CODES.BASE, false),
        SET_EXACT("AlarmManager.setExact()", Build.VERSION_CODES.KITKAT, true),
        SET_EXACT_AND_ALLOW_WHILE_IDLE(
            "AlarmManager.setExactAndAllowWhileIdle()",
            Build.VERSION_CODES.M,
            true,
        ),
        SET_ALARM_CLOCK(
            "AlarmManager.setAlarmClock()",
            Build.VERSION_CODES.LOLLIPOP,
            true,
        );

        /**
         * 重复调度时在日志中追加间隔信息，其它调度方式返回空字符串。
         */
        fun intervalLogSuffix(intervalMillis: Long): String {
            // Only repeating schedules have a meaningful interval. Other methods receive 0, which
            // is kept out of the log.
            return if (this == SET_REPEATING) ", intervalMillis=$intervalMillis" else ""
        }
    }

    /**
     * 使用 WorkManager 发送本地通知。
     *
     * 当 `delaySeconds` 大于 0 时会加入 WorkManager 延时队列；
     * 当 `delaySeconds` 为 0 或负数时会直接在调用线程展示通知。
     *
     * 可以通过返回值中的 UUID 对后续状态进行追踪，或取消对应延时任务。
     * 延时任务信息日志仅记录通知 ID、延时秒数和 WorkManager 任务 ID，不输出 title/message。
     * 立即展示时如果未授予 POST_NOTIFICATIONS，会跳过展示。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application；内部会统一转换为 Application Context
     * @param title 通知标题；为空时使用默认标题
     * @param message 通知正文；为空时使用默认正文
     * @param delaySeconds 延时秒数，大于 0 时加入延时任务，小于等于 0 时立即展示
     * @param notificationId 本地通知 ID，同一个 ID 可用于更新或取消通知；默认自动生成
     * @return 延时任务 ID；立即展示时返回 null
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocalNotificationByWorkManager(
        context: Context,
        title: String = DEFAULT_TITLE,
        message: String = DEFAULT_MESSAGE,
        delaySeconds: Long = 0L,
        notificationId: Int = generateNotificationId(),
    ): UUID? {
        // Every entry point normalizes through here, so the stored Context is always the
        // Application Context and blank text is already replaced.
        val request = localNotificationRequest(
            context = context,
            title = title,
            message = message,
            notificationId = notificationId,
        )

        // A zero or negative delay shows the notification right away. It returns null whether or
        // not the permission check let it show.
        return if (delaySeconds <= 0L) {
            showNotificationNow(request)
            null
        } else {
            enqueueDelayedNotification(request, delaySeconds)
        }
    }

    /**
     * 使用 AlarmManager.set() 安排不可重复的后台通知。
     *
     * 通知会在目标时间到达（参考 System.currentTimeMillis）时发送，不保证准时。
     *
     * 如果未授予 POST_NOTIFICATIONS，本方法会跳过调度。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application；内部会统一转换为 Application Context
     * @param title 通知标题；为空时使用默认标题
     * @param message 通知正文；为空时使用默认正文
     * @param delaySeconds 延迟秒数，必须大于等于 0；等于 0 时以系统允许的最快速度安排通知
     * @param notificationId 本地通知 ID，同一个 ID 可用于更新或取消当前通知；默认自动生成
     * @return 是否安排成功
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocalNotificationByAlarmManagerSet(
        context: Context,
        title: String = DEFAULT_TITLE,
        message: String = DEFAULT_MESSAGE,
        delaySeconds: Long = 0L,
        notificationId: Int = generateNotificationId(),
    ): Boolean {
        val request = localNotificationRequest(
            context = context,
            title = title,
            message = message,
            notificationId = notificationId,
        )
        val scheduleMethod = AlarmScheduleMethod.SET
        // An invalid delay is rejected before any permission or AlarmManager check.
        val triggerAtMillis = buildTriggerAtMillis(delaySeconds, scheduleMethod) ?: return false
        return scheduleAlarmNotification(request, triggerAtMillis, scheduleMethod)
    }

    /**
     * 使用 AlarmManager.setRepeating() 安排重复后台通知。
     *
     * 使用同一个通知 ID 重新调用本方法会覆盖之前的重复调度。
     *
     * 如果未授予 POST_NOTIFICATIONS，本方法会跳过调度。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application；内部会统一转换为 Application Context
     * @param title 通知标题；为空时使用默认标题
     * @param message 通知正文；为空时使用默认正文
     * @param delaySeconds 首次触发延迟秒数，必须大于等于 0
     * @param intervalSeconds 重复间隔秒数，必须大于 0
     * @param notificationId 本地通知 ID；默认自动生成
     * @return 是否安排成功
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocalNotificationByAlarmManagerSetRepeating(
        context: Context,
        title: String = DEFAULT_TITLE,
        message: String = DEFAULT_MESSAGE,
        delaySeconds: Long = 0L,
        intervalSeconds: Long = 60L,
        notificationId: Int = generateNotificationId(),
    ): Boolean {
        val request = localNotificationRequest(
            context = context,
            title = title,
            message = message,
            notificationId = notificationId,
        )
        val scheduleMethod = AlarmScheduleMethod.SET_REPEATING
        val triggerAtMillis = buildTriggerAtMillis(delaySeconds, scheduleMethod) ?: return false
        // The trigger time is validated before the interval. A negative delay is therefore
        // reported first, even if the interval is also invalid.
        val intervalMillis = buildIntervalMillis(intervalSeconds, scheduleMethod) ?: return false
        return scheduleAlarmNotification(
            request = request,
            triggerAtMillis = triggerAtMillis,
            scheduleMethod = scheduleMethod,
            intervalMillis = intervalMillis,
        )
    }

    /**
     * 使用 AlarmManager.setExact() 安排 API 19+ 精确后台通知。
     *
     * 在 Doze 模式下精确度不保证，可接受偏差。
     *
     * 仅在 Android API 19+ 可用，且需要精确闹钟权限。
     * 如果权限未授予或设备不支持，返回 false。
     * 如果未授予 POST_NOTIFICATIONS，本方法会跳过调度。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application，请参考 sendLocalNotificationByAlarmManagerSet 的 context 参数说明。
     * @param message 通知正文；为空时使用默认正文
     * @param delaySeconds 延迟秒数，必须大于等于 0；等于 0 时尽快安排通知
     * @param notificationId 本地通知 ID，同一个 ID 可用于更新或取消当前通知；默认自动生成
     * @return 是否安排成功；设备不支持精确闹钟或缺少权限时返回 false
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocalNotificationByAlarmManagerSetExact(
        context: Context,
        title: String = DEFAULT_TITLE,
        message: String = DEFAULT_MESSAGE,
        delaySeconds: Long = 0L,
        notificationId: Int = generateNotificationId(),
    ): Boolean {
        val request = localNotificationRequest(
            context = context,
            title = title,
            message = message,
            notificationId = notificationId,
        )
        val scheduleMethod = AlarmScheduleMethod.SET_EXACT
        val triggerAtMillis = buildTriggerAtMillis(delaySeconds, scheduleMethod) ?: return false
        return scheduleAlarmNotification(request, triggerAtMillis, scheduleMethod)
    }

    /**
     * 使用 AlarmManager.setExactAndAllowWhileIdle() 安排 API 23+ Doze 穿透通知。
     *
     * 即使设备处于 Doze 模式，也会尽可能确保准时发送。
     *
     * 仅在 Android API 23+ 可用，且需要精确闹钟权限。
     * 如果权限未授予或设备不支持，返回 false。
     * 如果未授予 POST_NOTIFICATIONS，本方法会跳过调度。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application，请参考 sendLocalNotificationByAlarmManagerSet 的 context 参数说明。
     * @param message 通知正文；为空时使用默认正文
     * @param delaySeconds 延迟秒数，必须大于等于 0；等于 0 时尽快安排通知
     * @param notificationId 本地通知 ID，同一个 ID 可用于更新或取消当前通知；默认自动生成
     * @return 是否安排成功；设备不支持精确闹钟、缺少权限或参数错误时返回 false
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocalNotificationByAlarmManagerSetExactAndAllowWhileIdle(
        context: Context,
        title: String = DEFAULT_TITLE,
        message: String = DEFAULT_MESSAGE,
        delaySeconds: Long = 0L,
        notificationId: Int = generateNotificationId(),
    ): Boolean {
        val request = localNotificationRequest(
            context = context,
            title = title,
            message = message,
            notificationId = notificationId,
        )
        val scheduleMethod = AlarmScheduleMethod.SET_EXACT_AND_ALLOW_WHILE_IDLE
        val triggerAtMillis = buildTriggerAtMillis(delaySeconds, scheduleMethod) ?: return false
        return scheduleAlarmNotification(request, triggerAtMillis, scheduleMethod)
    }

    /**
     * 使用 AlarmManager.setAlarmClock() 安排 API 21+ 闹钟发送通知。
     *
     * 作为 Android 系列中最高优先级的闹钟类型，会触发状态栏闹钟图标。
     * 仅适用于闹钟类场景，不应用于普通提醒。
     *
     * 仅在 Android API 21+ 可用，且需要精确闹钟权限。
     * 如果未授予 POST_NOTIFICATIONS，本方法会跳过调度。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application，请参考 sendLocalNotificationByAlarmManagerSet 的 context 参数说明。
     * @param message 通知正文；为空时使用默认正文
     * @param delaySeconds 延迟秒数， 必须大于等于 0，等于 0 时尽快安排闹钟类通知
     * @param notificationId 本地通知 ID，同一个 ID 可用于更新或取消当前通知；默认自动生成
     * @return 是否安排成功；设备不支持闹钟、缺少权限或参数错误时返回 false
     */
    @JvmStatic
    @JvmOverloads
    fun sendLocalNotificationByAlarmManagerSetAlarmClock(
        context: Context,
        title: String = DEFAULT_TITLE,
        message: String = DEFAULT_MESSAGE,
        delaySeconds: Long = 0L,
        notificationId: Int = generateNotificationId(),
    ): Boolean {
        val request = localNotificationRequest(
            context = context,
            title = title,
            message = message,
            notificationId = notificationId,
        )
        val scheduleMethod = AlarmScheduleMethod.SET_ALARM_CLOCK
        val triggerAtMillis = buildTriggerAtMillis(delaySeconds, scheduleMethod) ?: return false
        return scheduleAlarmNotification(request, triggerAtMillis, scheduleMethod)
    }

    /**
     * 取消指定 ID 对应的本地通知和待处理的 WorkManager 延时任务。
     *
     * 无论原始发送方法是 WorkManager 还是 AlarmManager 任意一种，都可以统一取消。
     *
     * @param context 任意 Context，可传入 Activity、Service 或 Application，请参考 sendLocalNotificationByAlarmManagerSet 的 context 参数说明。
     * @param notificationId 本地通知 ID
     */
    @JvmStatic
    fun cancelLocalNotification(context: Context, notificationId: Int) {
        // Stops pending WorkManager work and any alarm first, then removes a notification already
        // shown. Each step is a no-op when that path was never used for this ID.
        val appContext = context.applicationContext
        WorkManager.getInstance(appContext).cancelUniqueWork(workName(notificationId))
        cancelAlarmNotification(appContext, notificationId)
        NotificationManagerCompat.from(appContext).cancel(notificationId)
    }

    /**
     * WorkManager 兼容旧入口，已由新实现替代；请改用 sendLocalNotificationByWorkManager(context, title, message, delaySeconds, notificationId)。
     */
    @Deprecated(
        message = "请改用 sendLocalNotificationByWorkManager(context, title, message, delaySeconds, notificationId)",
    )
    fun sendLocalNotificationByWorkManager() {
    }

    /**
     * 立即展示一条本地通知。
     *
     * @param context 当前可用的 Context
     * @param title 通知标题
     * @param message 通知正文
     * @param notificationId 本地通知 ID
     * @return 是否已展示；缺少通知权限时返回 false
     */
    internal fun showNotificationNow(
        context: Context,
        title: String,
        message: String,
        notificationId: Int,
    ): Boolean {
        // Returns false without creating the channel, so nothing is posted while permission is
        // missing.
        if (!canPostNotifications(context)) {
            SDKLog.w(TAG, "showNotificationNow: 未授予 POST_NOTIFICATIONS 权限")
            return false
        }
        // Runs before every notify so the channel exists on Android 8+. Recreating an existing
        // channel ID does not reset a user-changed importance.
        createNotificationChannel(context)
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, buildNotification(context, title, message))
        return true
    }

    /**
     * 立即展示一条数据类内部通知请求。
     *
     * @param request 已标准化空字符串后的通知请求
     */
    private fun showNotificationNow(request: LocalNotificationRequest): Boolean {
        return showNotificationNow(
            context = request.context,
            title = request.title,
            message = request.message,
            notificationId = request.notificationId,
        )
    }

    /**
     * 将延时通知加入 WorkManager 队列。
     *
     * @param request 已标准化空字符串后的通知请求
     * @param delaySeconds 延时秒数
     * @return 延时任务 ID
     */
    private fun enqueueDelayedNotification(
        request: LocalNotificationRequest,
        delaySeconds: Long,
    ): UUID {
        // The title and message stored here are already normalized. The worker reads them back
        // through inputTitle and inputMessage.
        val workRequest = OneTimeWorkRequestBuilder<LocalNotificationWorker>()
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setInputData(
                workDataOf(
                    KEY_NOTIFICATION_ID to request.notificationId,
                    KEY_TITLE to request.title,
                    KEY_MESSAGE to request.message,
                ),
            )
            .build()

        // REPLACE keys the work by notification ID. A second delayed send with the same ID cancels
        // the pending one and restarts its delay.
        WorkManager.getInstance(request.context).enqueueUniqueWork(
            workName(request.notificationId),
            ExistingWorkPolicy.REPLACE,
            workRequest,
        )
        SDKLog.i(
            TAG,
            "enqueueDelayedNotification: 已加入 WorkManager 队列，" +
                "notificationId=${request.notificationId}, delaySeconds=$delaySeconds, " +
                "workId=${workRequest.id}",
        )
        // Same ID as in the log above. Callers can use it to observe or cancel this work.
        return workRequest.id
    }

    /**
     * 使用 AlarmManager 安排通知，根据调度方式分发到对应的 API 调用。
     *
     * @param request 已标准化空字符串后的通知请求
     * @param triggerAtMillis 通知触发时间戳，参考 System.currentTimeMillis
     * @param scheduleMethod 延时通知调度方式
     * @param intervalMillis 重复间隔毫秒数；仅 setRepeating 使用，其它调度方式传 0
     * @return 是否安排成功
     */
    private fun scheduleAlarmNotification(
        request: LocalNotificationRequest,
        triggerAtMillis: Long,
        scheduleMethod: AlarmScheduleMethod,
        intervalMillis: Long = 0L,
    ): Boolean {
        // The notification permission is checked when the alarm is scheduled, before any other
        // check. Without it nothing is scheduled.
        if (!canPostNotifications(request.context)) {
            SDKLog.w(TAG, "${scheduleMethod.methodName}: 未授予 POST_NOTIFICATIONS 权限")
            return false
        }
        val alarmManager = request.context.alarmManager() ?: run {
            SDKLog.w(TAG, "${scheduleMethod.methodName}: AlarmManager 不可用")
            return false
        }
        if (!canScheduleAlarmMethod(request.context, scheduleMethod)) {
            return false
        }

        // A null here leads to false, and no alarm is set.
        val pendingIntent = createAlarmPendingIntent(request) ?: run {
            SDKLog.w(TAG, "${scheduleMethod.methodName}: 创建 PendingIntent 失败")
            return false
        }

        // Any exception from the AlarmManager call, such as a refused exact alarm, is logged and
        // mapped to false. The return inside the SET_ALARM_CLOCK branch leaves
        // scheduleAlarmNotification directly, because runCatching is inline.
        return runCatching {
            when (scheduleMethod) {
                AlarmScheduleMethod.SET -> alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent,
                )
                AlarmScheduleMethod.SET_REPEATING -> alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    intervalMillis,
                    pendingIntent,
                )
                AlarmScheduleMethod.SET_EXACT -> alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent,
                )
                AlarmScheduleMethod.SET_EXACT_AND_ALLOW_WHILE_IDLE -> {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerAtMillis,
                        pendingIntent,
                    )
                }
                AlarmScheduleMethod.SET_ALARM_CLOCK -> {
                    // setAlarmClock needs a show intent. An app without a launcher activity cannot
                    // use this method, and the schedule fails with false.
                    val showIntent = createLaunchAppPendingIntent(request.context) ?: run {
                        SDKLog.w(TAG, "${scheduleMethod.methodName}: 创建闹钟展示 PendingIntent 失败")
                        return false
                    }
                    alarmManager.setAlarmClock(
                        AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent),
                        pendingIntent,
                    )
                }
            }
            SDKLog.i(
                TAG,
                "${scheduleMethod.methodName}: 安排成功，notificationId=${request.notificationId}, " +
                    "triggerAtMillis=$triggerAtMillis${scheduleMethod.intervalLogSuffix(intervalMillis)}",
            )
            true
        }.getOrElse { error ->
            SDKLog.w(TAG, "${scheduleMethod.methodName}: 安排通知失败", error)
            false
        }
    }

    /**
     * 检查当前系统与权限是否能使用指定的 AlarmManager 调度方式。
     *
     * @param context 当前可用的 Context
     * @param scheduleMethod 延时通知调度方式
     * @return true 表示可安排该 AlarmManager 方式；false 表示跳过调度
     */
    private fun canScheduleAlarmMethod(context: Context, scheduleMethod: AlarmScheduleMethod): Boolean {
        // SET and SET_REPEATING use BASE, so this check always passes for them.
        if (Build.VERSION.SDK_INT < scheduleMethod.minApi) {
            SDKLog.w(
                TAG,
                "${scheduleMethod.methodName}: 当前系统版本过低，要求 API ${scheduleMethod.minApi}+，" +
                    "当前为 API ${Build.VERSION.SDK_INT}",
            )
            return false
        }
        // Only SET_EXACT, SET_EXACT_AND_ALLOW_WHILE_IDLE and SET_ALARM_CLOCK reach this check.
        if (scheduleMethod.requiresExactAlarmPermission && !PermissionHelper.canScheduleExactAlarms(context)) {
            SDKLog.w(TAG, "${scheduleMethod.methodName}: 未授予精确闹钟权限")
            return false
        }
        return true
    }

    /**
     * 根据延迟秒数构造 AlarmManager 使用的触发时间。
     *
     * @param delaySeconds 延迟秒数，必须大于等于 0
     * @param scheduleMethod 延时通知调度方式
     * @return 触发时间戳，参数非法时返回 null
     */
    private fun buildTriggerAtMillis(delaySeconds: Long, scheduleMethod: AlarmScheduleMethod): Long? {
        if (delaySeconds < 0L) {
            SDKLog.w(TAG, "${scheduleMethod.methodName}: delaySeconds 不能小于 0，当前值=$delaySeconds")
            return null
        }
        // Wall-clock time, matching RTC_WAKEUP. For example, delaySeconds=90 gives now + 90000 ms.
        // Zero gives now, which fires as soon as the system allows.
        return System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delaySeconds)
    }

    /**
     * 将 setRepeating 间隔秒数转换为毫秒级 setRepeating API 的间隔值。
     *
     * @param intervalSeconds 重复间隔秒数，必须大于 0
     * @param scheduleMethod 延时通知调度方式
     * @return 重复间隔毫秒数，参数非法时返回 null
     */
    private fun buildIntervalMillis(intervalSeconds: Long, scheduleMethod: AlarmScheduleMethod): Long? {
        if (intervalSeconds <= 0L) {
            SDKLog.w(
                TAG,
                "${scheduleMethod.methodName}: intervalSeconds 必须大于 0，当前值=$intervalSeconds",
            )
            return null
        }
        // For example, 60 seconds becomes 60000 ms.
        return TimeUnit.SECONDS.toMillis(intervalSeconds)
    }

    /**
     * 通过查找既存 PendingIntent 的方式取消 AlarmManager 调度的通知。
     *
     * @param context 当前可用的 Context
     * @param notificationId 本地通知 ID
     */
    private fun cancelAlarmNotification(context: Context, notificationId: Int) {
        val alarmManager = context.alarmManager() ?: return
        // Null means no alarm PendingIntent exists for this ID, so there is nothing to cancel.
        val pendingIntent = findAlarmPendingIntent(context, notificationId) ?: return

        // Clears the schedule, including a repeating one. Cancelling the PendingIntent itself also
        // makes later FLAG_NO_CREATE lookups for this ID return null.
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    /**
     * 创建 AlarmManager 回调绑定的 PendingIntent。
     *
     * FLAG_UPDATE_CURRENT 让对应通知 ID 的 PendingIntent 在重新调度时携带新参数；
     * FLAG_IMMUTABLE 避免原 intent 被修改。
     *
     * @param request 已标准化空字符串后的通知请求
     * @return AlarmManager 使用的 PendingIntent
     */
    private fun createAlarmPendingIntent(request: LocalNotificationRequest): PendingIntent? {
        val intent = createAlarmIntent(request.context)
        putNotificationPayload(intent = intent, request = request)

        // The request code is the notification ID. Extras are not part of PendingIntent identity,
        // so every call with the same ID reuses one PendingIntent, and FLAG_UPDATE_CURRENT swaps
        // in the new title and message. AlarmManager also treats a matching PendingIntent as the
        // same alarm, so rescheduling an ID replaces its earlier alarm.
        return PendingIntent.getBroadcast(
            request.context,
            request.notificationId,
            intent,
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT),
        )
    }

    /**
     * 查找既存的 AlarmManager PendingIntent（不创建新实例）。
     *
     * @param context 当前可用的 Context
     * @param notificationId 本地通知 ID
     * @return 对应 ID 的 PendingIntent，不存在时返回 null
     */
    private fun findAlarmPendingIntent(context: Context, notificationId: Int): PendingIntent? {
        val intent = createAlarmIntent(context)

        // FLAG_NO_CREATE returns null instead of creating one. The lookup only matches if the
        // action, component and request code equal those used by createAlarmIntent and
        // createAlarmPendingIntent; extras are ignored, so none are written here.
        return PendingIntent.getBroadcast(
            context,
            notificationId,
            intent,
            pendingIntentFlags(PendingIntent.FLAG_NO_CREATE),
        )
    }

    /**
     * 创建 LocalNotificationAlarmReceiver 使用的 AlarmManager 回调 Intent。
     *
     * @param context 当前可用的 Context
     * @return 显式指定本应用 Receiver 的 Intent
     */
    private fun createAlarmIntent(context: Context): Intent {
        // The explicit component and package keep the broadcast within this app. The action is
        // also part of the identity that findAlarmPendingIntent relies on.
        return Intent(context, LocalNotificationAlarmReceiver::class.java).apply {
            action = ACTION_SHOW_LOCAL_NOTIFICATION_BY_ALARM
            setPackage(context.packageName)
        }
    }

    /**
     * 将通知请求写入 AlarmManager 回调 Intent。
     *
     * @param intent AlarmManager 回调 Intent
     * @param request 已标准化空字符串后的通知请求
     */
    private fun putNotificationPayload(intent: Intent, request: LocalNotificationRequest) {
        // The same keys as the WorkManager input. intentNotificationId, intentTitle and
        // intentMessage read them back.
        intent.putExtra(KEY_NOTIFICATION_ID, request.notificationId)
        intent.putExtra(KEY_TITLE, request.title)
        intent.putExtra(KEY_MESSAGE, request.message)
    }

    /**
     * 构造系统通知，供 NotificationManagerCompat 展示或通知栏点击后打开应用。
     */
    private fun buildNotification(context: Context, title: String, message: String): Notification {
        // The channel ID must match the one created in createNotificationChannel. If no launch
        // intent exists, the content intent is null and tapping only dismisses the notification.
        return NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(context.resolveSmallIcon())
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(createLaunchAppPendingIntent(context))
            .build()
    }

    /**
     * 确保本地通知使用的 NotificationChannel 已存在。
     *
     * Android 8+ 必须存在 NotificationChannel 才能展示通知，否则系统会拒绝显示。
     */
    private fun createNotificationChannel(context: Context) {
        // Channels exist only from Android 8; below that the notification needs none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            DEFAULT_CHANNEL_ID,
            DEFAULT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = DEFAULT_CHANNEL_DESCRIPTION
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * 创建点击通知后的应用启动入口。
     *
     * @return 启动当前应用的 PendingIntent
     */
    private fun createLaunchAppPendingIntent(context: Context): PendingIntent? {
        val packageManager = context.packageManager
        val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName) ?: return null

        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // All launch PendingIntents share this one fixed request code. The content intent and the
        // alarm clock show intent are therefore the same PendingIntent, updated in place.
        return PendingIntent.getActivity(
            context,
            12308737,
            launchIntent,
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT),
        )
    }

    /**
     * 解析通知小图标，优先使用宿主应用图标，缺失时回退到系统占位图标。
     *
     * @return 可用于 NotificationCompat 的 drawable 资源 ID
     */
    private fun Context.resolveSmallIcon(): Int {
        val appIcon = applicationInfo.icon
        // An icon value of 0 means the app declares no icon. A notification needs a valid small
        // icon, so a system drawable is used instead.
        return if (appIcon != 0) appIcon else android.R.drawable.ic_dialog_info
    }

    /**
     * 检查当前是否允许展示系统通知。
     */
    private fun canPostNotifications(context: Context): Boolean {
        return PermissionHelper.hasNotificationPermission(context)
    }

    /**
     * 将参数归一化为内部通知请求，统一补全默认标题、默认正文和 Application Context。
     *
     * @param context 入口传入的 Context
     * @param title 调用方传入的标题
     * @param message 调用方传入的正文
     * @param notificationId 调用方传入或自动生成的通知 ID
     * @return 已标准化的通知请求
     */
    private fun localNotificationRequest(
        context: Context,
        title: String,
        message: String,
        notificationId: Int,
    ): LocalNotificationRequest {
        // Holding the application context keeps a passed Activity from being retained by queued
        // work or alarms.
        return LocalNotificationRequest(
            context = context.applicationContext,
            title = title.textOrDefault(DEFAULT_TITLE),
            message = message.textOrDefault(DEFAULT_MESSAGE),
            notificationId = notificationId,
        )
    }

    /**
     * 获取系统 AlarmManager；返回类型不是 AlarmManager 时按 null 处理。
     *
     * @return AlarmManager 实例，不可用时返回 null
     */
    private fun Context.alarmManager(): AlarmManager? {
        // A safe cast, so an unexpected service type yields null and scheduling returns false.
        return getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    }

    /**
     * 为 PendingIntent flags 统一追加不可变标记。
     *
     * @param flags 调用点需要的 PendingIntent flags
     * @return 合并后的 PendingIntent flags
     */
    private fun pendingIntentFlags(flags: Int): Int {
        // Every PendingIntent here is immutable, so its extras are fixed when it is created or
        // updated.
        return flags or immutablePendingIntentFlag()
    }

    /**
     * 将 null 或空白字符串归一化为默认文案。
     */
    private fun String?.textOrDefault(defaultText: String): String {
        // Both null and whitespace-only text become the default. For example, "  " becomes
        // defaultText.
        return this.orEmpty().ifBlank { defaultText }
    }

    /**
     * 生成指定通知 ID 对应的 WorkManager 唯一任务名。
     */
    private fun workName(notificationId: Int): String {
        // For example, ID 42 gives "delayed_local_notification_42". cancelLocalNotification must
        // build the same name.
        return "delayed_local_notification_$notificationId"
    }

    /**
     * 生成一个非负通知 ID。
     *
     * @return 系统时间低 31 bit 的非负整数通知 ID
     */
    private fun generateNotificationId(): Int {
        // Keeps the low 31 bits of the wall-clock millis so the ID is never negative. Two calls in
        // the same millisecond yield the same ID, and the later notification or schedule then
        // replaces the earlier one.
        return (System.currentTimeMillis() and 0x7fff_ffff).toInt()
    }

    /**
     * 从 WorkManager 输入数据读取通知 ID。
     *
     * @param inputData Worker 输入数据
     * @return 通知 ID，缺失时生成非负通知 ID
     */
    internal fun inputNotificationId(inputData: Data): Int {
        // A missing key falls back to a fresh time-based ID rather than failing the work.
        return inputData.getInt(KEY_NOTIFICATION_ID, generateNotificationId())
    }

    /**
     * 从 WorkManager 输入数据读取通知标题。
     *
     * @param inputData Worker 输入数据
     * @return 通知标题，缺失时使用默认标题
     */
    internal fun inputTitle(inputData: Data): String {
        return inputData.getString(KEY_TITLE).textOrDefault(DEFAULT_TITLE)
    }

    /**
     * 从 WorkManager 输入数据读取通知正文。
     *
     * @param inputData Worker 输入数据
     * @return 通知正文，缺失时使用默认正文
     */
    internal fun inputMessage(inputData: Data): String {
        return inputData.getString(KEY_MESSAGE).textOrDefault(DEFAULT_MESSAGE)
    }

    /**
     * 从外部回调 Intent 读取通知 ID。
     *
     * @param intent AlarmManager 或其它回调 Intent
     * @return 通知 ID，Intent 为空或缺失时生成非负通知 ID
     */
    internal fun intentNotificationId(intent: Intent?): Int {
        // A missing extra and a null intent both yield a fresh time-based ID. Such a notification
        // cannot be matched by ID later.
        return intent?.getIntExtra(KEY_NOTIFICATION_ID, generateNotificationId()) ?: generateNotificationId()
    }

    /**
     * 从外部回调 Intent 读取通知标题。
     *
     * @param intent AlarmManager 或其它回调 Intent
     * @return 通知标题，Intent 为空或缺失时使用默认标题
     */
    internal fun intentTitle(intent: Intent?): String {
        return intent?.getStringExtra(KEY_TITLE).textOrDefault(DEFAULT_TITLE)
    }

    /**
     * 从外部回调 Intent 读取通知正文。
     *
     * @param intent AlarmManager 或其它回调 Intent
     * @return 通知正文，Intent 为空或缺失时使用默认正文
     */
    internal fun intentMessage(intent: Intent?): String {
        return intent?.getStringExtra(KEY_MESSAGE).textOrDefault(DEFAULT_MESSAGE)
    }

    /**
     * 返回 PendingIntent 使用的不可变标记。
     *
     * @return FLAG_IMMUTABLE
     */
    private fun immutablePendingIntentFlag(): Int {
        return PendingIntent.FLAG_IMMUTABLE
    }
}
