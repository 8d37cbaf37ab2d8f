/*
 * Runs one host through three checks in order: a local notification is posted, tapped and
 * cancelled; a loading dialog shown from the test is hidden from a worker thread; and the
 * backend's play budget decides what follows login. The loading dialog's reference is kept so the
 * last step can tell a newer dialog from it.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.gamebackend.stub.BackendServer;
import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.ui.AntiAddictionDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Local notifications and their tap, the loading window, the play-time check. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAndWindowsTest {
    @Test
    public void notificationTapLoadingAndPlayTime() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);

        host.showNotification(5, 0, "Energy full", "Come back", "{\"scene\":\"camp\"}");
        GameMessages.idle();
        Notification shown = shadowOf(manager).getNotification(5);
        assertEquals("Energy full", shown.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent stands for the tap; the game gets the id as the string "5"
        // and the extras JSON under data.
        shown.contentIntent.send();
        JSONObject click = new JSONObject(GameMessages.await("onNotificationClick").payload);
        assertEquals("5", click.getString("notifyId"));
        assertEquals("camp", click.getJSONObject("data").getString("scene"));
        host.cancelNotification(new int[]{5});
        assertEquals(0, shadowOf(manager).size());

        Sdk.getInstance().getGameWindowManager();
        Sdk.getInstance().showLoading(host);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Thread worker = new Thread(() -> Sdk.getInstance().hideLoading());
        worker.start();
        worker.join();
        // hideLoading ran on another thread; idling the main looper runs whatever it posted there
        // before the dialog is checked.
        GameMessages.idle();
        assertFalse(loading.isShowing());

        // A limited account that signs out before its play time is up is not sent to the exit dialog later.
        BackendServer server = BackendServer.startForTests();
        // A budget of 3600 seconds sets a timer more than 1_800_000 ms (30 minutes) past the
        // current uptime, which is what the await below looks for as proof the timer was
        // scheduled.
        server.setPlayBudgetSeconds(3600L);
        GameMessages.clear();
        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Received.await("the play-time timer", () ->
                main.getLastScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 1_800_000 ? main : null);
        host.requestLogout();
        GameMessages.await("onLogoutSuccess");
        // 3601 seconds passes the one-hour budget by one second, so a timer still armed from the
        // login would have fired by now.
        main.idleFor(Duration.ofSeconds(3601));
        assertFalse(ShadowDialog.getLatestDialog() instanceof AntiAddictionDialog);

        // With no play time left, the check after login shows the anti-addiction dialog; confirm exits.
        server.setPlayBudgetSeconds(0L);
        GameMessages.clear();
        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");
        // Waits until the latest dialog is no longer the loading dialog from above, and takes that
        // one as the anti-addiction dialog.
        Dialog antiAddiction = Received.await("the dialog after loading",
                () -> ShadowDialog.getLatestDialog() != loading ? ShadowDialog.getLatestDialog() : null);
        antiAddiction.findViewById(R.id.bamboo_core_sdk_anti_confirm).performClick();
        GameMessages.await("onExitSuccess");
    }
}
