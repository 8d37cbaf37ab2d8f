/*
 * Serves a 300000-byte file from ByteServer with a halfway hold and starts DownloadManager on it.
 * It pauses while the response is stalled, releases the server, and resumes. The resumed request
 * must carry a Range from the bytes already on disk, and the final file must match. A second file
 * checks pause and resume back to back while the first task is still stuck in its read. Listener
 * calls are queued, and next() drains them in order.
 */
package com.selteto.common.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selteto.common.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A single file from a local server, paused halfway and resumed with a Range request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadManagerTest {

    /** One listener call: status, downloaded bytes, message. */
    private static final class Event {
        final int status; final long downloaded; final String message;
        Event(int status, long downloaded, String message) {
            this.status = status; this.downloaded = downloaded; this.message = message;
        }
    }

    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    /**
     * The listener may be called from download threads; the blocking queue hands its events over
     * to the test thread.
     */
    private final DownloadListener listener = (url, status, progress, downloaded, total, path, message) ->
            events.add(new Event(status, downloaded, message));

    private Event next(int status) throws InterruptedException {
        while (true) {
            // Other statuses are skipped. A 60-second gap with no event fails the test, as does a
            // status 5 seen before the wanted one.
            Event e = events.poll(60, TimeUnit.SECONDS);
            if (e == null) throw new AssertionError("no status " + status);
            if (e.status == status) return e;
            if (e.status == 5) throw new AssertionError("failed: " + e.message);
        }
    }

    @Test
    public void downloadPauseResumeCompletesTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Common.get().init(app);
        byte[] body = ByteServer.bytes(300_000);
        try (ByteServer server = new ByteServer()) {
            String url = server.put("a.bin", body);
            CountDownLatch release = server.holdHalfway("a.bin");
            File dest = new File(app.getFilesDir(), "dl/a.bin");
            DownloadManager dm = DownloadManager.get();

            dm.download(url, dest.getAbsolutePath(), body.length, ByteServer.md5(body), listener);
            Event running;
            // Waits for a running report with bytes already received, so the pause lands while the
            // server holds back the second half.
            do {
                running = next(2);
            } while (running.downloaded == 0);

            dm.pause(url);
            assertEquals("Paused", next(3).message);   // the manager's own report
            release.countDown();
            assertEquals("Paused", next(3).message);   // the task stops at its next read
            // The file keeps only what arrived before the pause, strictly between empty and whole.
            // Its length is the offset the resume must ask for.
            long kept = dest.length();
            assertTrue(kept > 0 && kept < body.length);

            dm.resume(url, listener);
            Event done = next(4);
            assertEquals(body.length, done.downloaded);
            // For example, a kept length of 150000 must show up as bytes=150000-.
            assertEquals("bytes=" + kept + "-", server.lastRange.get("/a.bin"));
            assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
            assertEquals(dest.getAbsolutePath(), dm.getDownloadedFilePath(url));

            // Paused and resumed at once, while the paused task still waits on its read: the new task completes.
            String again = server.put("b.bin", body);
            CountDownLatch releaseAgain = server.holdHalfway("b.bin");
            File destAgain = new File(app.getFilesDir(), "dl/b.bin");
            dm.download(again, destAgain.getAbsolutePath(), body.length, ByteServer.md5(body), listener);
            do {
                running = next(2);
            } while (running.downloaded == 0);
            dm.pause(again);
            // Resume comes while the held read is still waiting. The new request starts past byte
            // 0, so ByteServer sends it without any hold.
            dm.resume(again, listener);
            assertEquals(body.length, next(4).downloaded);
            assertArrayEquals(body, Files.readAllBytes(destAgain.toPath()));
            // Opens the first b.bin response, so its server thread can finish before the server
            // closes.
            releaseAgain.countDown();
        }
    }
}
