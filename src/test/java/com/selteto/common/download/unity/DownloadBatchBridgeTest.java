/*
 * Feeds DownloadBatchBridge JSON arrays of items with Index, Url, FilePath, ExpectedSize and
 * ExpectedHash, served by ByteServer, and reads its callback. The first batch lists index 2 before
 * 1 and must end with status 1 and both files written; the restore query then reports status 1.
 * The second batch points at an unregistered file, so it ends with status 2, the failing Index and
 * HTTP_ERROR. Progress after a final callback is collected and must stay empty.
 */
package com.selteto.common.download.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selteto.common.Common;
import com.selteto.common.download.ByteServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The game's JSON batch protocol, run against a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadBatchBridgeTest {
    private final BlockingQueue<String> finals = new LinkedBlockingQueue<>();
    /**
     * Set by onCompleted or onError; onProgress records only calls that come after it is set.
     */
    private final AtomicBoolean ended = new AtomicBoolean();
    private final List<String> progressAfterEnd = new CopyOnWriteArrayList<>();

    private final DownloadBatchBridge.Callback callback = new DownloadBatchBridge.Callback() {
        @Override public void onProgress(String progressJson) { if (ended.get()) progressAfterEnd.add(progressJson); }
        @Override public void onCompleted(String finalJson) { ended.set(true); finals.add(finalJson); }
        @Override public void onError(String errorJson) { ended.set(true); finals.add(errorJson); }
    };

    /**
     * ExpectedSize and ExpectedHash are derived from the bytes themselves, so any corruption on
     * disk would fail the item.
     */
    private static JSONObject item(int index, String url, File path, byte[] body) throws Exception {
        return new JSONObject().put("Index", index).put("Url", url).put("FilePath", path.getAbsolutePath())
                .put("ExpectedSize", body.length).put("ExpectedHash", ByteServer.md5(body));
    }

    @Test
    public void batchCompletesThenReportsEachItemDoneAndFailsOnAMissingFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Common.get().init(app);
        byte[] one = ByteServer.bytes(40_000);
        byte[] two = ByteServer.bytes(70_000);
        try (ByteServer server = new ByteServer()) {
            File f1 = new File(app.getFilesDir(), "res/one.bin");
            File f2 = new File(app.getFilesDir(), "res/two.bin");
            JSONArray batch = new JSONArray()
                    .put(item(2, server.put("two.bin", two), f2, two))
                    .put(item(1, server.put("one.bin", one), f1, one));

            new DownloadBatchBridge(callback, 0L, 1).start(batch.toString());
            // Waits up to 60 seconds for the single final callback of this batch.
            assertEquals(1, new JSONObject(finals.poll(60, TimeUnit.SECONDS)).getInt("status"));
            assertArrayEquals(one, Files.readAllBytes(f1.toPath()));
            assertArrayEquals(two, Files.readAllBytes(f2.toPath()));

            // The game's restore query sees the finished batch as complete.
            assertEquals("{\"status\":1}", DownloadBatchBridge.Companion.queryDownloadForRestore(batch.toString()));
            // Nothing is reported after the batch has ended.
            assertEquals(List.of(), progressAfterEnd);
            // Cleared, so the second batch's progress counts as late only after its own end.
            ended.set(false);

            File f3 = new File(app.getFilesDir(), "res/three.bin");
            // url() gives an address, but nothing was put under three.bin, so the server answers
            // 404.
            JSONArray missing = new JSONArray().put(item(3, server.url("three.bin"), f3, one));
            new DownloadBatchBridge(callback).start(missing.toString());
            JSONObject error = new JSONObject(finals.poll(60, TimeUnit.SECONDS));
            assertEquals(2, error.getInt("status"));
            assertEquals(3, error.getInt("Index"));
            assertEquals("HTTP_ERROR", error.getString("ErrorCode"));
            assertEquals(List.of(), progressAfterEnd);
        }
    }
}
