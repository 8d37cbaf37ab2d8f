/*
 * Captures SDK log lines at INFO and above between startCapture and stopCapture, exports them to
 * files, and shares a filtered export to WeChat through a content URI. clearCapturedLogs runs
 * first so that lines from an earlier run cannot reach the asserts. Each export applies its own
 * filter, here by module, on top of what was captured. The shared file is read back from the
 * cache's zhuzi_sdk_logs folder under the URI's last path segment.
 */
package com.selteto.common.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** SDK log capture with a filter, export to a file, and sharing that file to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class SDKLogCaptureTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void capturedLinesAreExportedFilteredAndSharedToWechat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SDKLog.clearCapturedLogs(app);
        // The INFO minimum is why the debug line below is not captured.
        SDKLog.startCapture(app, SDKLogFilter.builder().setMinLevel(SDKLog.INFO).build());
        // A plain string tag: the module comes from the calling class (com.selteto.common.*).
        SDKLog.w("Probe", "disk almost full");
        SDKLog.i(SDKLog.tag("feature:push", "PushManager"), "token ready");
        SDKLog.d(SDKLog.tag("feature:push", "PushManager"), "below the capture level");
        // Anything logged after stopCapture stays out of the capture, even at error level.
        SDKLog.stopCapture();
        SDKLog.e("Probe", "after capture stopped");

        // With no export filter, the file holds every captured line, so both the warning and the
        // info line appear.
        String all = read(SDKLog.exportCapturedLogs(app));
        assertTrue(all, all.contains("disk almost full") && all.contains("token ready"));
        assertFalse(all, all.contains("below the capture level") || all.contains("after capture stopped"));

        // base:common keeps the Probe line, whose module comes from the calling class, and drops
        // the feature:push line.
        String common = read(SDKLog.exportCapturedLogs(app, SDKLogFilter.builder().addModule("base:common").build()));
        assertTrue(common, common.contains("disk almost full"));
        assertFalse(common, common.contains("token ready"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The filter limits the shared file to feature:push lines, and the share targets the
        // WeChat package explicitly.
        assertTrue(SDKLog.shareCapturedLogsToWechat(activity, SDKLogFilter.builder().addModule("feature:push").build()));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.tencent.mm", share.getPackage());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mibelix.game.selteto.logprovider", uri.getAuthority());
        // xml/selteto_log_filepaths names the export folder "selteto_logs".
        assertEquals("selteto_logs", uri.getPathSegments().get(0));
        // The URI's last segment is the exported file's name, so the same file can be read
        // straight from the cache folder.
        String text = read(new File(new File(app.getCacheDir(), "zhuzi_sdk_logs"), uri.getLastPathSegment()));
        assertTrue(text, text.contains("token ready") && !text.contains("disk almost full"));
    }
}
