/*
 * Walks the update path against the stub backend: the version check reports a newer release, the
 * offer dialog starts the APK download, and the finished download first asks for the
 * install-unknown-apps setting and then starts the package installer on a FileProvider URI. The
 * test compares the bytes on disk with the served ones and checks that a returning network does
 * not restart a finished download. Robolectric only records started activities, so each step is
 * read back from the shadow activity and answered by hand.
 */
package com.welnevia.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gamebackend.stub.BackendServer;
import com.mibelix.game.MainActivity;
import com.welnevia.R;
import com.welnevia.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Supplier;

/** /app/upgrade/do -> update dialog -> APK download -> install-apps setting -> install intent. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void updateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        BackendServer server = BackendServer.startForTests();
        byte[] apk = new byte[200 * 1024];
        // A fixed seed makes the 200 KiB payload, 204800 bytes, the same on every run, and the end
        // of the test compares it byte for byte.
        new Random(18).nextBytes(apk);
        server.serveFile("/apk/game-2.0.0.apk", apk);
        // The release that the check will report, pointing at the file served just above.
        server.setLatestVersion(2, "2.0.0", "/apk/game-2.0.0.apk", false, "修复若干问题");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();

        Sdk.getInstance().channelAppUpdate(host);

        AppUpdateDialog offer = await(() -> ShadowDialog.getLatestDialog() instanceof AppUpdateDialog
                ? (AppUpdateDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("2.0.0", ((TextView) offer.findViewById(R.id.app_update_new_version)).getText().toString());
        // The app's own version, from its manifest, is shown and sent with the check.
        assertEquals("1.0.0", ((TextView) offer.findViewById(R.id.app_update_current_version)).getText().toString());
        // The check sends version_id 1, read from the server's first recorded upgrade request.
        assertEquals("1", server.requests("/app/upgrade/do").get(0).param("version_id"));
        offer.findViewById(R.id.app_update_btn).performClick();

        // Downloaded; the app may not install packages yet, and only its setting can allow that.
        ShadowActivity shadow = shadowOf(host);
        // Waits until the download has finished and the SDK has asked for the setting through
        // startActivityForResult.
        ShadowActivity.IntentForResult request = await(shadow::getNextStartedActivityForResult);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        // The setting is opened for this app's own package.
        assertEquals("package:com.mibelix.game", request.intent.getDataString());
        AppDownloadDialog download = (AppDownloadDialog) ShadowDialog.getLatestDialog();
        TextView button = download.findViewById(R.id.app_download_btn);
        // The download dialog's button now shows the install string.
        assertEquals(host.getString(R.string.bamboo_core_sdk_install), button.getText().toString());

        // The network coming back after the download has finished starts no new download.
        ConnectivityManager connectivity = host.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Fires onAvailable on every network callback the SDK registered, as a reconnect would.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.getString(R.string.bamboo_core_sdk_install), button.getText().toString());

        shadowOf(host.getPackageManager()).setCanRequestPackageInstalls(true);
        // The permission is granted before the result arrives. The result code is RESULT_CANCELED,
        // yet the install still follows, so the permission state decides the next step, not the
        // code.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);

        Intent install = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is stored in the app's files directory and named after the version.
        File downloaded = new File(host.getFilesDir(), "2.0.0.apk");
        // The installer gets a content URI from the app's FileProvider authority rather than a
        // file path.
        assertEquals(FileProvider.getUriForFile(host, "com.mibelix.game.fileprovider", downloaded), install.getData());
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
