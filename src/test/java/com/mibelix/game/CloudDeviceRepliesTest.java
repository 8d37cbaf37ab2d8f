/*
 * Plays the player's device by hand with a ClientSender. The sender's channel feeds each JSON
 * straight into BambooMicro.setClientReceiveData on the game's activity, and the test checks the
 * game message or sender state that each kind of reply produces. Whatever the game sends toward
 * the device is collected through setClientSendData. This lets the test read the game's answer to
 * the device's login-state question before and after a successful login.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.selteto.common.model.UserInfo;
import com.welnevia.cloud.BambooMicro;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.welnevia.cloud.channel.DataReceiverListener;
import com.welnevia.cloud.client.ClientSender;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud side's receiver: the device's cancel and failure replies, its own news (notification tap, push
 * token, properties) and its login-state question, each in the shape the device's ClientSender sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudServicePackageApp.class)
public class CloudDeviceRepliesTest {

    @Test
    public void theDevicesRepliesAndNewsReachTheGame() throws Exception {
        List<String> toDevice = new CopyOnWriteArrayList<>();
        // Set before the activity is built, so every message the game sends toward the device is
        // captured from the first one on.
        BambooMicro.setClientSendData(toDevice::add);
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        game.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess");
        ClientSender device = new ClientSender(new ToCloud(game));

        GameMessages.clear();
        // A LOGIN stated reply of 1 reaches the game as a cancel with an empty payload, while
        // sendFail passes on only its message text, not the 1002 code.
        device.sendStated("LOGIN", 1);
        assertEquals("", GameMessages.await("onLoginCancel").payload);
        device.sendFail("LOGIN", 1002, "sign-in refused");
        assertEquals("sign-in refused", GameMessages.await("onLoginFailed").payload);
        device.sendPayCancel("cp-9");
        assertEquals("cp-9", GameMessages.await("onPayCancel").payload);
        device.sendExtendSuccess("vip_mod", "{\"level\":2}");
        // The extension info stays a JSON string nested inside the payload, hence the escaped
        // quotes, rather than a nested object.
        assertEquals("{\"modName\":\"vip_mod\",\"info\":\"{\\\"level\\\":2}\"}", GameMessages.await("onExtendSuccess").payload);

        device.sendNotificationClick("12", Map.of("from", "push"));
        assertEquals("{\"notifyId\":\"12\",\"data\":{\"from\":\"push\"}}", GameMessages.await("onNotificationClick").payload);
        device.sendPushToken("token-1");
        assertEquals("token-1", GameMessages.await("onPushToken").payload);
        device.sendProperties(new JSONObject().put("source_channel", "zhuzi"));
        // Properties raise no game message; they are stored on the cloud sender and read back here
        // as the same JSON text.
        assertEquals("{\"source_channel\":\"zhuzi\"}", CloudGameManager.getCloudSender().getProperties());

        // The device asks whether the game has signed in: only after a login the game asked for and that succeeded.
        String isLogin = "{\"type\":\"OTHER\",\"params\":{\"code\":4}}";
        BambooMicro.setClientReceiveData(game, isLogin);
        assertEquals(false, lastToDevice(toDevice).getJSONObject("params").getBoolean("is_login"));
        game.requestLogin(0);
        // The game's login request goes to the device first; only the device's success reply below
        // flips the is_login answer.
        assertEquals("LOGIN", lastToDevice(toDevice).getString("type"));
        device.sendLoginSuccess(new UserInfo("7", "open-7", "ch-7", "player_7", "token-7", 18, ""));
        GameMessages.await("onLoginSuccess");
        BambooMicro.setClientReceiveData(game, isLogin);
        assertEquals(true, lastToDevice(toDevice).getJSONObject("params").getBoolean("is_login"));
    }

    /**
     * Parses the newest message sent toward the device; an empty list throws, failing the test.
     */
    private static JSONObject lastToDevice(List<String> toDevice) throws Exception {
        return new JSONObject(toDevice.get(toDevice.size() - 1));
    }

    /** The device's end of the channel: what it sends arrives at the cloud host as received data. */
    private static final class ToCloud implements CloudGameChannel {
        /**
         * The activity that receives every JSON this channel sends.
         */
        private final Activity cloudHost;

        ToCloud(Activity cloudHost) {
            this.cloudHost = cloudHost;
        }

        @Override
        public void onInit(Activity activity) {
        }

        /**
         * Hands the JSON to the game's receiver on the calling thread and reports it as delivered
         * every time.
         */
        @Override
        public boolean onSend(String json) {
            BambooMicro.setClientReceiveData(cloudHost, json);
            return true;
        }

        /**
         * The device's replies are read through setClientSendData instead, so no listener is kept
         * here.
         */
        @Override
        public void onReceive(DataReceiverListener listener) {
        }

        @Override
        public boolean isCloudFullPackage() {
            return false;
        }

        @Override
        public void unregister() {
        }
    }
}
