/*
 * Runs two checks of the cloud channels over a socket on this machine. The first boots the SDK on
 * a PlayerDevice and starts MainActivity as the cloud package. It then drives login, an unpaid
 * payment, an extension, notch, one analytics event and exit, and checks that the game hears each
 * result once and in call order. The second links two QiankaCloudChannel instances directly, one
 * in each class space, and checks that each message reaches only the opposite end.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.gamebackend.stub.BackendServer;
import com.gamechannel.sdk.GameChannelSdk;
import com.welnevia.cloud.channel.QiankaCloudChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud SDKs' channels over their stand-ins, which join the two ends of a cloud game over a socket on this
 * machine: the game as a cloud service package (this class space) and the player's device (PlayerDevice, with its
 * own copy of the SDK and channel classes). What one end sends reaches the other once and never its sender.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudServicePackageApp.class)
public class CloudChannelsTest {
    /**
     * Reflective calls into the device use this class name, because the device's copy of the SDK
     * lives in a separate class space from the game's BambooMicro.
     */
    private static final String MICRO = "com.welnevia.cloud.BambooMicro";

    /** The device listens (setTestServerEnv), the game connects (setTestEnv); each call is answered exactly once. */
    @Test
    public void theGamesCallsTravelOverTheTencentChannelToTheDeviceAndBackOnce() throws Exception {
        BackendServer server = BackendServer.startForTests();
        PlayerDevice device = PlayerDevice.boot(RuntimeEnvironment.getApplication());
        Activity deviceHost = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> deviceListeners = new CopyOnWriteArrayList<>();
        device.call(MICRO, "init", deviceHost, device.implement("com.welnevia.listener.InitListener",
                (m, args) -> deviceListeners.add("init." + m)));
        device.call(MICRO, "acceptAgreement", deviceHost, true, device.implement("com.welnevia.listener.WelneViaListener",
                (m, args) -> deviceListeners.add("agreement." + m)));
        // Waits until both device listeners have fired, then checks that init finished before the
        // agreement completed.
        Received.await("the device's start", () -> deviceListeners.size() == 2 ? deviceListeners : null);
        assertEquals(List.of("init.onSuccess", "agreement.onComplete"), deviceListeners);

        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        game.setUnityGameObjectName("GameRoot");
        // Waits for the channel's log line saying it connected, so the game's end is linked before
        // its first request.
        Received.log("WDDataChannel", "connected to");
        GameMessages.await("onInitSuccess");
        // Clearing after init leaves exactly the five call results below for the final order
        // check.
        GameMessages.clear();

        game.requestLogin(0);
        GameMessages.await("onLoginSuccess");
        // No payment handler is set in this test, so the order stays unpaid and comes back as
        // onPayFailed with CODE_NOT_PAID and the game's own cp order id.
        game.requestPay("sign", "item-1", "Gold", "100 gold", "cp-unpaid", "", "CNY", "100", "600", "1", "gold", "1",
                "s1", "Server 1", "r1", "Hero", "10", "0", "0", "");
        JSONObject unpaid = new JSONObject(GameMessages.await("onPayFailed").payload);
        assertEquals(GameChannelSdk.CODE_NOT_PAID, unpaid.getInt("code"));
        assertEquals("cp-unpaid", unpaid.getString("cp_order_id"));
        game.requestExtend("vip_mod", "");
        GameMessages.await("onExtendSuccess");
        game.requestNotch();
        GameMessages.await("onNotchSuccess");
        game.taEvent("cloud_channel_event", "{\"level\":4}");
        assertEquals(4, Received.taRecord(server, "track", "cloud_channel_event", p -> true).getInt("level"));
        game.requestExit();
        GameMessages.await("onExitSuccess");
        // Each result is listed once. A reply echoed back to its sender, or answered twice, would
        // lengthen this list and fail the check.
        assertEquals(List.of("onLoginSuccess", "onPayFailed", "onExtendSuccess", "onNotchSuccess", "onExitSuccess"),
                GameMessages.methods());
    }

    /** The Kapai channel: the end that links first listens, the other connects; a frame's "d" reaches the other end. */
    @Test
    public void kapaiChannelCarriesEachMessageToTheOtherEndOnly() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        QiankaCloudChannel game = new QiankaCloudChannel();
        game.onInit(host);
        List<String> toGame = new CopyOnWriteArrayList<>();
        game.onReceive(toGame::add);
        PlayerDevice device = new PlayerDevice();
        Object deviceChannel = device.create("com.welnevia.cloud.channel.QiankaCloudChannel");
        device.callOn(deviceChannel, "onInit", host);
        List<String> toDevice = new CopyOnWriteArrayList<>();
        device.callOn(deviceChannel, "onReceive", device.implement("com.welnevia.cloud.channel.DataReceiverListener",
                (m, args) -> toDevice.add((String) args[0])));

        String exit = "{\"type\":\"EXIT\"}";
        String exited = "{\"type\":\"EXIT\",\"stated\":0}";
        // onSend reports false until its end can deliver, so each send is retried until it returns
        // true; the game's end sends first.
        Received.await("the game's end linked", () -> game.onSend(exit) ? true : null);
        Received.await("the device's end linked", () -> send(device, deviceChannel, exited) ? true : null);
        // The count must reach two before the lists are compared; the asserts then prove that
        // neither end received its own message.
        Received.await("both messages", () -> toGame.size() + toDevice.size() == 2 ? true : null);
        assertEquals(List.of(exit), toDevice);
        assertEquals(List.of(exited), toGame);
    }

    /**
     * Unwraps the reflective call's Boolean result and turns any checked failure into an
     * AssertionError, so the call can run inside the await lambda.
     */
    private static boolean send(PlayerDevice device, Object channel, String json) {
        try {
            return (Boolean) device.callOn(channel, "onSend", json);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
