package com.mibelix.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.selteto.common.download.ByteServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * The game's background download through the Unity host, events back as game messages. The SDK's
 * DownloadManager keeps the first test's context for the whole JVM, so files go under "/Android/data/", the
 * shape of the game's own storage, which it takes as the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private MainActivity host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        host = controller.get();
        host.setUnityGameObjectName("GameRoot");
        GameMessages.clear();
    }

    /**
     * Where a game keeps its resources: <external storage>/Android/data/<package>/files (here under this test's
     * files dir, as the SDK's DownloadManager keeps the first test's context for the whole JVM).
     */
    private File file(String name) {
        return new File(app.getFilesDir(), "Android/data/com.mibelix.game/files/res/" + name);
    }

    private JSONObject item(int index, String url, String name, byte[] body) throws Exception {
        return new JSONObject().put("Index", index).put("Url", url)
                .put("FilePath", file(name).getAbsolutePath())
                .put("ExpectedSize", body.length).put("ExpectedHash", ByteServer.md5(body));
    }

    @Test
    public void batchFinishesForTheGameAndTheLatestEventIsReplayedOnResume() throws Exception {
        byte[] one = ByteServer.bytes(30_000);
        byte[] two = ByteServer.bytes(50_000);
        try (ByteServer server = new ByteServer()) {
            String batch = new JSONArray()
                    .put(item(1, server.put("one.bin", one), "one.bin", one))
                    .put(item(2, server.put("two.bin", two), "two.bin", two)).toString();

            host.requestBackgroundDownload(batch);

            UnityPlayer.Message done = GameMessages.await("onBackgroundDownloadCompleted");
            assertEquals("GameRoot", done.gameObject);
            assertEquals(1, new JSONObject(done.payload).getInt("status"));
            assertArrayEquals(one, Files.readAllBytes(file("one.bin").toPath()));
            assertArrayEquals(two, Files.readAllBytes(file("two.bin").toPath()));

            JSONObject query = new JSONObject(host.queryBackgroundDownload(batch));
            assertEquals(1, query.getInt("status"));
            assertEquals(two.length, query.getJSONArray("taskArray").getJSONObject(1).getLong("DownloadedBytes"));

            // Back in the foreground the host replays the latest event to the game.
            GameMessages.clear();
            controller.pause().resume();
            GameMessages.await("onBackgroundDownloadCompleted");
        }
    }

    /** An empty Url fails that item only: the game hears of it, and the rest of the batch still completes. */
    @Test
    public void anItemWithoutUrlIsReportedAndTheBatchStillCompletes() throws Exception {
        byte[] two = ByteServer.bytes(20_000);
        try (ByteServer server = new ByteServer()) {
            String batch = new JSONArray()
                    .put(new JSONObject().put("Index", 1).put("Url", ""))
                    .put(item(2, server.put("two.bin", two), "solo.bin", two)).toString();

            host.requestBackgroundDownload(batch);

            JSONObject error = new JSONObject(GameMessages.await("onBackgroundDownloadFailed").payload);
            assertEquals("PARAM_ERROR", error.getString("ErrorCode"));
            GameMessages.await("onBackgroundDownloadCompleted");
            assertArrayEquals(two, Files.readAllBytes(file("solo.bin").toPath()));
        }
    }
}
