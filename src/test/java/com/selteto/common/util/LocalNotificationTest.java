/*
 * Checks that local notifications scheduled through WorkManager and through AlarmManager are
 * posted with their title and can be cancelled by notification id. It also checks that scheduling
 * refuses a negative delay, an exact alarm without exact-alarm access, and a denied notification
 * permission. setUp grants POST_NOTIFICATIONS before each test so posting can succeed. title reads
 * a posted notification back by id from Robolectric's shadow notification manager.
 */
package com.selteto.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.UUID;

/** Local notifications through WorkManager (delayed work) and AlarmManager, and their cancel. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private Application app;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void setUp() {
        // Filled fresh before each test method, so state from one test does not leak into the
        // next.
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private String title(int id) {
        // Returns null when nothing is posted under id, so assertNull(title(id)) checks that a
        // notification is absent.
        Notification n = shadowOf(notifications).getNotification(id);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void delayedNotificationsArePostedByTheWorkerAndTheAlarmReceiverAndCanBeCancelled() throws Exception {
        // The app provides WorkManager's configuration itself (no start-up initializer without manifest merging).
        assertNotNull(WorkManager.getInstance(app));
        // Swaps in the test WorkManager, whose driver lets the test mark a request's initial delay
        // as met instead of waiting for it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);

        UUID work = NotificationUtil.sendLocalNotificationByWorkManager(app, "Energy full", "Come back", 600, 41);
        // The returned UUID names the work request; until its delay is met, nothing is posted
        // under id 41.
        assertNull(title(41));
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work);
        assertEquals("Energy full", title(41));

        UUID cancelled = NotificationUtil.sendLocalNotificationByWorkManager(app, "Later", "", 600, 42);
        // Cancel takes the notification id, not the UUID, yet the work request with that UUID ends
        // up CANCELLED.
        NotificationUtil.cancelLocalNotification(app, 42);
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfoById(cancelled).get().getState());

        // Taken before scheduling so the trigger time has a lower bound: a 30-second delay means
        // at least before + 30000 ms.
        long before = System.currentTimeMillis();
        assertTrue(NotificationUtil.sendLocalNotificationByAlarmManagerSet(app, "Raid starts", "Now", 30, 43));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 30_000);
        // Sending the PendingIntent by hand stands in for the alarm going off; idling the main
        // looper then lets the receiver run and post.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Raid starts", title(43));

        // One cancel by id removes both the posted notification and the pending alarm.
        NotificationUtil.cancelLocalNotification(app, 43);
        assertNull(title(43));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmsNeedTheNotificationPermissionAValidDelayAndForExactOnesExactAlarmAccess() {
        // A delay of -1 is refused, and no alarm is scheduled for it.
        assertFalse(NotificationUtil.sendLocalNotificationByAlarmManagerSet(app, "t", "m", -1, 51));

        // The exact variant depends on exact-alarm access: the same call fails with it off and
        // succeeds once it is on.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(NotificationUtil.sendLocalNotificationByAlarmManagerSetExact(app, "t", "m", 10, 52));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(NotificationUtil.sendLocalNotificationByAlarmManagerSetExact(app, "t", "m", 10, 52));

        // With the permission denied the call fails. The only alarm left is the exact one for id
        // 52, which makes the count 1.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(NotificationUtil.sendLocalNotificationByAlarmManagerSet(app, "t", "m", 10, 53));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
