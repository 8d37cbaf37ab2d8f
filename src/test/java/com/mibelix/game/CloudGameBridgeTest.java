package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.gamebackend.stub.BackendServer;
import com.gamechannel.sdk.GameChannelSdk;
import com.welnevia.cloud.BambooMicro;
import com.welnevia.cloud.CloudGameManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The game runs as a cloud service package (cloud_server_package true), the SDK on the player's
 * device (a micro package host, see PlayerDevice); the two are joined by the hosts' own transports
 * (BambooMicro.setClientSendData / setClientReceiveData). Each call of the game goes to the device, runs on its
 * SDK, and the result comes back to the game as a UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudServicePackageApp.class)
public class CloudGameBridgeTest {
    private static final String MICRO = "com.welnevia.cloud.BambooMicro";

    @After
    public void unpaid() {
        GameChannelSdk.setPaymentHandler(null);
    }

    @Test
    public void theGamesCallsRunOnThePlayersDevice() throws Exception {
        BackendServer server = BackendServer.startForTests();
        PlayerDevice device = PlayerDevice.boot(RuntimeEnvironment.getApplication());
        Activity deviceHost = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<MainActivity> game = new AtomicReference<>();
        List<String> deviceListeners = new CopyOnWriteArrayList<>();

        // The channel: each host hands what the other side sends to its own SDK.
        BambooMicro.setClientSendData(json -> {
            try {
                device.call(MICRO, "setClientReceiveData", deviceHost, json);
                return true;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        device.call(MICRO, "setClientSendData", device.implement(MICRO + "$SendData", (m, args) -> {
            BambooMicro.setClientReceiveData(game.get(), (String) args[0]);
            return true;
        }));
        game.set(Robolectric.buildActivity(MainActivity.class).setup().get());
        MainActivity host = game.get();
        host.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess");

        // The device's host starts its SDK; the results reach its listeners and the game.
        GameMessages.clear();
        device.call(MICRO, "init", deviceHost, device.implement("com.welnevia.listener.InitListener",
                (m, args) -> deviceListeners.add("init." + m)));
        GameMessages.await("onInitSuccess");
        GameMessages.clear();
        device.call(MICRO, "setPayListener", device.implement(MICRO + "$PayListener",
                (m, args) -> deviceListeners.add("pay." + m)));
        device.call(MICRO, "acceptAgreement", deviceHost, true, device.implement("com.welnevia.listener.WelneViaListener",
                (m, args) -> deviceListeners.add("agreement." + m)));
        GameMessages.await("onAgreementSuccess");

        GameMessages.clear();
        host.requestLogin(0);
        JSONObject login = new JSONObject(GameMessages.await("onLoginSuccess").payload);
        assertEquals(1, server.requests("/login").size());
        assertFalse(login.getString("token").isEmpty());

        // Unpaid (the billing stand-in's answer), then paid.
        GameMessages.clear();
        requestPay(host, "cp-unpaid");
        JSONObject unpaid = new JSONObject(GameMessages.await("onPayFailed").payload);
        assertEquals("cp-unpaid", unpaid.getString("cp_order_id"));
        assertEquals(GameChannelSdk.CODE_NOT_PAID, unpaid.getInt("code"));
        GameChannelSdk.setPaymentHandler((account, orderId, amount, callback) -> {
            server.markOrderPaid(orderId);
            callback.onSuccess(orderId);
        });
        GameMessages.clear();
        requestPay(host, "cp-paid");
        JSONObject paid = new JSONObject(GameMessages.await("onPaySuccess").payload);
        assertEquals("cp-paid", paid.getString("cp_order_id"));
        assertEquals("gold", paid.getString("extra"));
        assertEquals(List.of("init.onSuccess", "agreement.onComplete", "pay.onFiled", "pay.onSuccess"), deviceListeners);

        GameMessages.clear();
        host.requestExtend("vip_mod", "");
        JSONObject extend = new JSONObject(GameMessages.await("onExtendSuccess").payload);
        assertEquals("vip_mod", new JSONObject(extend.getString("info")).getString("key"));
        host.requestNotch();
        assertFalse(new JSONObject(GameMessages.await("onNotchSuccess").payload).getBoolean("hasNotch"));

        // Analytics run on the device: its TA uploads carry the game's events and profile calls.
        CloudGameManager.getCloudSender().taLogin("account-7");
        host.taEvent("cloud_level_up", "{\"level\":3}");
        host.taUserSet("{\"vip\":2}");
        JSONObject levelUp = awaitTaRecord(server, "cloud_level_up");
        assertEquals("account-7", levelUp.getString("#account_id"));
        assertEquals(3, levelUp.getJSONObject("properties").getInt("level"));
        assertEquals(2, awaitTaRecord(server, "user_set").getJSONObject("properties").getInt("vip"));
        // TA logout ends the analytics account only; the player stays signed in.
        CloudGameManager.getCloudSender().taLogout();
        host.taEvent("cloud_after_ta_logout", "{}");
        assertEquals("", awaitTaRecord(server, "cloud_after_ta_logout").getString("#account_id"));
        assertFalse(GameMessages.methods().contains("onLogoutSuccess"));

        GameMessages.clear();
        host.requestLogout();
        GameMessages.await("onLogoutSuccess");
        host.requestExit();
        GameMessages.await("onExitSuccess");
        // The device's host leaves too: its SDK's exit result is the last word the game gets.
        GameMessages.clear();
        device.call(MICRO, "exit");
        GameMessages.await("onExitSuccess");
    }

    private static void requestPay(MainActivity host, String cpOrderId) {
        host.requestPay("sign", "item-1", "Gold", "100 gold", cpOrderId, "", "CNY", "100", "600", "1", "gold", "1",
                "s1", "Server 1", "r1", "Hero", "10", "0", "0", "");
    }

    /** The device's TA upload of that event name (or record type), once it has arrived. */
    private static JSONObject awaitTaRecord(BackendServer server, String name) throws Exception {
        return Received.await("TA record " + name, () -> {
            for (JSONObject record : server.taEvents()) {
                if (name.equals(record.optString("#event_name")) || name.equals(record.optString("#type"))) return record;
            }
            return null;
        });
    }
}
