/*
 * Posts download notifications and reads their RemoteViews back by inflating them against the
 * application, comparing title, summary and progress bar in the compact and expanded layouts. The
 * manager's notification uses id 1001 and is ongoing. The factory's notifications use id 12308481
 * and follow the layout mode set on BackgroundDownloadNotifier before each create. In SMALL_ONLY
 * mode there is no expanded view; in SMALL_AND_BIG mode both views are filled.
 */
package com.selteto.ui

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.widget.ProgressBar
import android.widget.TextView
import com.selteto.common.download.unity.BackgroundDownloadNotifier
import com.selteto.ui.manager.BambooNotificationManager
import com.selteto.ui.notification.BambooBackgroundDownloadNotificationFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The download notifications of BambooNotificationManager and of the background download factory. */
@RunWith(RobolectricTestRunner::class)
class DownloadNotificationsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the system NotificationManager reads posted notifications back by id and
     * counts them.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * apply inflates the layout with all recorded actions run, so the triple holds what the layout
     * would display.
     */
    private fun texts(views: android.widget.RemoteViews, titleId: Int, summaryId: Int, progressId: Int): Triple<String, String, Int> {
        val view = views.apply(app, null)
        return Triple(
            view.findViewById<TextView>(titleId).text.toString(),
            view.findViewById<TextView>(summaryId).text.toString(),
            view.findViewById<ProgressBar>(progressId).progress
        )
    }

    @Test
    fun managerShowsProgressWithTheExpandedLayout() {
        // The parenthesised percentage is cut from the title text; the views show only the part
        // before it, an empty summary, and 45 on the bar.
        BambooNotificationManager.instance.showDownloadNotification(app, "资源包（45%）", 45)
        val shown: Notification = notifications.getNotification(1001)
        // Masking keeps only the ongoing bit, so other flags set on the notification do not affect
        // the check.
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags and Notification.FLAG_ONGOING_EVENT)
        assertNotNull(shown.contentIntent)
        assertEquals(
            Triple("资源包", "", 45),
            texts(shown.contentView, R.id.bamboo_notification_title, R.id.bamboo_notification_summary, R.id.bamboo_notification_progress)
        )
        @Suppress("DEPRECATION")
        val big = shown.bigContentView
        assertEquals(
            Triple("资源包", "", 45),
            texts(big, R.id.bamboo_notification_big_title, R.id.bamboo_notification_big_summary, R.id.bamboo_notification_big_progress)
        )

        // Cancel takes no id; the count dropping to 0 shows the 1001 notification is gone.
        BambooNotificationManager.instance.cancelDownloadNotification()
        assertEquals(0, notifications.size())
    }

    @Test
    fun factoryFollowsTheNotifierLayoutMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val factory = BambooBackgroundDownloadNotificationFactory(android.R.drawable.stat_sys_download)

        // Compact layout only, so bigContentView stays null below.
        BackgroundDownloadNotifier.setNotificationLayoutMode(BackgroundDownloadNotifier.NotificationLayoutMode.SMALL_ONLY)
        val small = factory.create(activity)
        // The fourth argument, the speed text, fills the summary slot, and 30 is what the bar
        // shows.
        small.show("地图包", 30, 120, "1.2 MB/s")
        val compact = notifications.getNotification(12308481)
        assertEquals(
            Triple("地图包", "1.2 MB/s", 30),
            texts(compact.contentView, R.id.bamboo_notification_title, R.id.bamboo_notification_summary, R.id.bamboo_notification_progress)
        )
        @Suppress("DEPRECATION")
        assertNull(compact.bigContentView)
        small.cancel()
        assertEquals(0, notifications.size())

        // Set before the second create, so the new notifier also fills the expanded layout.
        BackgroundDownloadNotifier.setNotificationLayoutMode(BackgroundDownloadNotifier.NotificationLayoutMode.SMALL_AND_BIG)
        val both = factory.create(activity)
        // Completion fills the bar to 100 and puts the message in the summary slot.
        both.showCompletion("地图包", "下载完成")
        @Suppress("DEPRECATION")
        val big = notifications.getNotification(12308481).bigContentView
        assertEquals(
            Triple("地图包", "下载完成", 100),
            texts(big, R.id.bamboo_notification_big_title, R.id.bamboo_notification_big_summary, R.id.bamboo_notification_big_progress)
        )
    }
}
