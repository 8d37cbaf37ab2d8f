/*
 * Holds a background download halfway, then moves the host to the background while another
 * activity of the same app comes to the front. It checks that no service was started at that
 * point. It then releases the transfer and waits for it to finish, so the server closes only after
 * the download is done.
 */
package com.mibelix.game;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.selteto.common.download.ByteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** The background download's keep-alive service is for the background only. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadKeepAliveTest {
    /** Moving to another activity of the app keeps the app in the foreground: no keep-alive service then. */
    @Test
    public void switchingActivitiesInTheForegroundStartsNoKeepAlive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity host = controller.get();
        GameMessages.clear();
        byte[] big = ByteServer.bytes(200_000);
        try (ByteServer server = new ByteServer()) {
            // The server stalls big.bin after part of its bytes until this latch is counted down,
            // so the download is still running across the activity switch.
            CountDownLatch release = server.holdHalfway("big.bin");
            host.requestBackgroundDownload(new JSONArray().put(new JSONObject().put("Index", 1)
                    .put("Url", server.put("big.bin", big)).put("ExpectedSize", big.length)
                    .put("FilePath", new File(app.getFilesDir(), "res/big.bin").getAbsolutePath())).toString());
            // A first progress message proves the transfer has started before the activities
            // change.
            GameMessages.await("onBackgroundDownloadProgress");

            // Pause, start the other activity, then stop: at every step at least one activity of
            // the app stays started, as when the player moves between screens.
            controller.pause();
            Robolectric.buildActivity(Activity.class).setup();
            controller.stop();
            shadowOf(Looper.getMainLooper()).idle();

            assertNull(shadowOf(app).getNextStartedService());

            // Releasing the latch lets the download complete before the try block closes the
            // server.
            release.countDown();
            GameMessages.await("onBackgroundDownloadCompleted");
        }
    }
}
