/*
 * One test stages remote config on a stub backend, starts the host activity, waits for init, gives
 * consent, then checks each stage of the pipeline in turn.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gamebackend.stub.BackendServer;
import com.gamebackend.stub.ReceivedRequest;
import com.selteto.common.helper.SPHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Consent starts the advert pipeline: the install properties go to the game, the device's
 * first-start events to ThinkingData, the device launch id and the remote app config are asked of the backend
 * and kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertConsentTest {
    @Test
    public void consentRecordsTheDeviceAndLoadsTheRemoteConfig() throws Exception {
        BackendServer server = BackendServer.startForTests();
        // Staged before the activity starts so the /appConfig/get answer carries these values.
        server.setAppConfig("addiction_name", "level_up");
        server.setAppConfig("checkAgreement", "1");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess");
        GameHost.accept(host);

        JSONObject referrer = new JSONObject(GameMessages.await("onAdvertData").payload);
        assertEquals("Referrer", referrer.getString("key"));
        // data is itself a JSON string, so it is parsed a second time to read source_channel.
        assertEquals("zhuzi", new JSONObject(referrer.getString("data")).getString("source_channel"));

        // The property checks accept anything; only that each event was sent is tested.
        Received.taRecord(server, "track_first", "bamboo_device_first", p -> true);
        Received.taRecord(server, "track", "bamboo_device_add", p -> true);
        ReceivedRequest launch = Received.requests(server, "/ta/device/launch", 1).get(0);
        // The launch request must carry the same distinct id as the device's first-start event.
        assertEquals(Received.taRecords(server, "track_first", "bamboo_device_first").get(0).getString("#distinct_id"),
                launch.param("distinct_id"));
        String launched = Received.await("the launch id kept", () -> {
            String value = SPHelper.get("bamboo_device_launch", "");
            // An empty value maps to null so that the wait goes on until the launch id is stored.
            return value.isEmpty() ? null : value;
        });
        // The kept launch id must match the digit pattern dddd-dd-dd dd:dd:dd; the assertion
        // message shows the value found.
        assertTrue(launched, launched.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        Received.requests(server, "/appConfig/get", 1);
        Received.await("the remote config kept", () -> SPHelper.get("addiction_name", "").isEmpty() ? null : true);
        assertEquals("level_up", SPHelper.get("addiction_name", ""));
        // checkAgreement was staged as the string "1" and is read here with an int default,
        // expecting 1.
        assertEquals(1, SPHelper.get("checkAgreement", 0));
    }
}
