/*
 * Exercises ErrorReporter first with no backend and then with the BackendServer stub. A direct
 * reportCrash while nothing listens must fail with code 4004 and a real message. The installed
 * handler must pass a thread's crash on to the prior default handler and write it to the CommonLog
 * cache file. Once the stub is up, the next crash's upload is accompanied by the cached one, and
 * the cache later drops it.
 */
package com.selteto.common.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.gamebackend.stub.BackendServer;
import com.selteto.common.net.HttpCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The crash handler GameApplication installs uploads each crash to /log/error; one it
 * cannot send stays in the cache file and goes with the next report that is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static void crashAThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        // The handler runs on the dying thread, so join returns only after the crash has been
        // handled.
        thread.join(60_000);
    }

    private static String cacheFile(Application app) throws IOException {
        return new String(Files.readAllBytes(new File(app.getCacheDir(), "CommonLog").toPath()), StandardCharsets.UTF_8);
    }

    private static List<String> reportedMessages(BackendServer server) {
        List<String> messages = new ArrayList<>();
        // zz_msg arrives URL-encoded, so it is decoded before the substring checks.
        for (JSONObject report : server.errorReports()) messages.add(Uri.decode(report.optString("zz_msg")));
        return messages;
    }

    @Test
    public void crashGoesToTheBackendAndOneThatFailedIsResentFromTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BlockingQueue<Throwable> forwarded = new LinkedBlockingQueue<>();
        // Set before the handler is installed, so the queue sees what the installed handler passes
        // on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
        ErrorReporter.setUncaughtExceptionHandler();

        // The backend is not up: the upload fails with the connection's own message.
        BlockingQueue<String> failure = new LinkedBlockingQueue<>();
        ErrorReporter.reportCrash("Crash", new IllegalStateException("probe"), new HttpCallback() {
            @Override public void onSuccess(String result) { failure.add("sent"); }
            @Override public void onFail(int code, String msg) { failure.add(code + " " + msg); }
        });
        String fail = failure.poll(60, TimeUnit.SECONDS);
        // The message given to onFail must be present and not the string null, besides the 4004
        // code.
        assertTrue(fail, fail.startsWith("4004 ") && fail.length() > "4004 ".length() && !fail.endsWith("null"));

        crashAThread("first crash");
        assertEquals("first crash", forwarded.poll(60, TimeUnit.SECONDS).getMessage());
        String cached = cacheFile(app);
        assertTrue(cached, cached.contains("first crash"));

        BackendServer server = BackendServer.startForTests();
        crashAThread("second crash");
        long end = System.currentTimeMillis() + 60_000;
        // Polls for up to 60 seconds until the cached first crash appears among the received
        // reports.
        while (reportedMessages(server).stream().noneMatch(m -> m.contains("first crash"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<String> messages = reportedMessages(server);
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("IllegalStateException: second crash")));
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("first crash")));
        // Resent, the first crash leaves the cache file too, so the next resume does not load it again.
        end = System.currentTimeMillis() + 60_000;
        while (cacheFile(app).contains("first crash") && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(cacheFile(app), cacheFile(app).contains("first crash"));
        // Reports are read in arrival order; the first one must carry tag Crash and level crash.
        JSONObject report = server.errorReports().get(0);
        assertEquals("Crash", report.getString("zz_tag"));
        assertEquals("crash", report.getString("zz_log_level"));
    }
}
