/*
 * Posts a notification, keeps its tap intent, destroys the host activity and clears its started
 * activities, then hands the saved intent to the notification receiver with the application
 * context; the receiver must start SplashActivity in a new task.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welnevia.BambooNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A local notification tapped once the game's activity is gone. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    @Test
    public void tapWithTheGameGoneStartsTheLauncherInANewTask() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        host.showNotification(6, 0, "Energy full", "Come back", "{}");
        GameMessages.idle();
        PendingIntent tap = shadowOf(manager).getNotification(6).contentIntent;
        // GameHost.controller is the controller that startAndAccept built, so this ends the same
        // activity that showed the notification.
        GameHost.controller.pause().stop().destroy();
        // Clearing drops activities started earlier, so the next started activity read below is
        // the one the receiver starts.
        shadowOf(host.getApplication()).clearNextStartedActivities();

        // Android hands a manifest receiver the application's context, not the activity that made the notification.
        new BambooNotification.StartActivityBroadcastReceiver().onReceive(host.getApplicationContext(), shadowOf(tap).getSavedIntent());
        Intent started = shadowOf(host.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
        // context; the bit is tested by masking the flags.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
