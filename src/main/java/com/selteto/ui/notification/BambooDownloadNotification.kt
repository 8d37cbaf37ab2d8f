/*
 * Posts and repeatedly updates a single ongoing download-progress notification drawn with custom
 * RemoteViews layouts. Each show call goes through build, which fills a compact view and, in
 * COMPACT_AND_BIG mode, an expanded view. Both views take the same cleaned title, the colours and
 * the progress values. The result is posted under one id, so each call replaces the previous
 * notification. The styling properties are read on every build, so changing them affects the next
 * show, and cancel removes the notification.
 */
package com.selteto.ui.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.selteto.ui.R

/**
 * All show and cancel calls on one instance use notificationId, so two instances with the same id
 * replace each other's notification.
 */
class BambooDownloadNotification(
    private val context: Context,
    private val notificationId: Int = 1001,
    private val channelId: String = "bamboo_download_channel_v5-1112",
    private val channelName: String = "Download Notification-1112"
) {

    var iconRes: Int = android.R.drawable.stat_sys_download

    var titleColor: Int = Color.BLACK

    /**
     * When null, the progress bar keeps the layout's own colour, and a tint is applied only on API
     * 31 and above.
     */
    var progressColor: Int? = null

    /**
     * Both [LayoutMode] options here use Android's RemoteViews-based custom content view.
     * No MediaStyle, no media buttons.
     */
    enum class LayoutMode {
        COMPACT_ONLY,
        COMPACT_AND_BIG
    }

    /**
     * This is read on every build, so switching modes takes effect on the next update.
     */
    var layoutMode: LayoutMode = LayoutMode.COMPACT_AND_BIG

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Same timestamp for every update of this notification.
    private val fixedWhen: Long = System.currentTimeMillis()

    // Stable ordering key.
    private val sortKey: String = "bamboo_dl_$notificationId"

    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Below that, channelId is passed to the builder but has
        // no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Shows download progress"
                // Sound and vibration are disabled so that frequent progress updates on this
                // channel stay silent.
                setSound(null, null)
                enableVibration(false)
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun show(title: String, progress: Int, max: Int = 100, pendingIntent: PendingIntent? = null) {
        // With no detail text, the summary line is set to an empty string rather than left
        // unchanged.
        val notification = build(title, progress, max, pendingIntent, detailText = null)
        notificationManager.notify(notificationId, notification)
    }

    /**
     * Download progress view with a second line of detail text.
     */
    fun show(
        title: String,
        progress: Int,
        max: Int,
        pendingIntent: PendingIntent?,
        detailText: String?
    ) {
        val notification = build(title, progress, max, pendingIntent, detailText)
        notificationManager.notify(notificationId, notification)
    }

    fun build(
        title: String,
        progress: Int,
        max: Int = 100,
        pendingIntent: PendingIntent? = null
    ): Notification {
        return build(title, progress, max, pendingIntent, null)
    }

    /**
     * Builds a non-media-style notification with a RemoteViews custom content view.
     */
    fun build(
        title: String,
        progress: Int,
        max: Int,
        pendingIntent: PendingIntent?,
        detailText: String?
    ): Notification {
        // The compact view is always built. The big view is added only when layoutMode asks for
        // it.
        val compact = buildCompactRemoteViews(title, progress, max, detailText)

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(iconRes)
            // Custom (non-media-style) layout:
            .setCustomContentView(compact)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setOngoing(true)

            // Keep time + ordering stable.
            .setWhen(fixedWhen)
            .setShowWhen(false)
            .setSortKey(sortKey)

            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // The expanded layout is added only in COMPACT_AND_BIG mode.
        if (layoutMode == LayoutMode.COMPACT_AND_BIG) {
            // In COMPACT_ONLY mode no big view is set, so the notification cannot expand to a
            // custom layout.
            builder.setCustomBigContentView(buildBigRemoteViews(title, progress, max, detailText))
        }

        // Let the system decorate the custom layout with its standard header.
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())

        // Without a caller intent, tapping opens the app's launcher activity. If the package has
        // none, no content intent is set.
        val contentIntent = pendingIntent ?: createLaunchAppPendingIntent()
        if (contentIntent != null) builder.setContentIntent(contentIntent)

        return builder.build()
    }

    private fun buildCompactRemoteViews(
        title: String,
        progress: Int,
        max: Int,
        detailText: String?
    ): RemoteViews {
        val remote = RemoteViews(context.packageName, R.layout.bamboo_notification_download)
        val safeTitle = sanitizeTitle(title)

        remote.setTextViewText(R.id.bamboo_notification_title, safeTitle)
        remote.setTextColor(R.id.bamboo_notification_title, titleColor)


        val summaryText = detailText ?: ""
        remote.setTextViewText(R.id.bamboo_notification_summary, summaryText)

        // The progress bar is determinate, and the values are passed through without clamping. For
        // example, max 200 and progress 50 fill a quarter of the bar.
        remote.setProgressBar(R.id.bamboo_notification_progress, max, progress, false)
        applyProgressTint(remote, R.id.bamboo_notification_progress)
        return remote
    }

    private fun buildBigRemoteViews(
        title: String,
        progress: Int,
        max: Int,
        detailText: String?
    ): RemoteViews {
        val remote = RemoteViews(context.packageName, R.layout.bamboo_notification_download_big)
        remote.setImageViewResource(R.id.bamboo_notification_big_icon, iconRes)

        val summaryText = detailText ?: ""
        val safeTitle = sanitizeTitle(title)
        remote.setTextViewText(R.id.bamboo_notification_big_title, safeTitle)
        remote.setTextColor(R.id.bamboo_notification_big_title, titleColor)

        remote.setTextViewText(R.id.bamboo_notification_big_summary, summaryText)
        remote.setProgressBar(R.id.bamboo_notification_big_progress, max, progress, false)
        applyProgressTint(remote, R.id.bamboo_notification_big_progress)
        return remote
    }

    private fun applyProgressTint(remoteViews: RemoteViews, progressViewId: Int) {
        // A null colour returns early, leaving both bars untinted.
        val color = progressColor ?: return
        // RemoteViews.setColorStateList exists only from API 31, so older devices keep the default
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            remoteViews.setColorStateList(
                progressViewId,
                "setProgressTintList",
                ColorStateList.valueOf(color)
            )
        }
    }

    /**
     * Removes a percentage in full-width or ASCII parentheses, allowing spaces inside, then trims
     * the result. For example, "Clip ( 45 % )" becomes "Clip" and "Song（12%）" becomes "Song".
     */
    private fun sanitizeTitle(rawTitle: String): String {
        return rawTitle
            .replace(Regex("（\\s*\\d+\\s*%\\s*）"), "")
            .replace(Regex("\\(\\s*\\d+\\s*%\\s*\\)"), "")
            .trim()
    }

    private fun createLaunchAppPendingIntent(): PendingIntent? {
        // Returns null when the package declares no launchable activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing matching PendingIntent.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

        // A constant request code makes every call reuse and update the same PendingIntent instead
        // of creating new ones.
        return PendingIntent.getActivity(context, 12308481, intent, flags)
    }

    fun cancel() {
        // The notification is ongoing and never auto-cancelled, so it stays until this is called.
        notificationManager.cancel(notificationId)
    }
}
