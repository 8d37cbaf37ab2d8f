/*
 * Drives payments on a logged-in host: with no payment handler the channel reports not paid, with
 * a handler that marks the order paid on the backend the game gets success after one /order/query,
 * and an empty cp order id still reaches the failure message. An SKU query ends the run.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;

import com.gamebackend.stub.BackendServer;
import com.gamechannel.sdk.GameChannelSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's pay goes through /order/create and the channel's billing back to the game. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Every argument but the cp order id is fixed, so each answer is told apart by the cp_order_id
     * it echoes back.
     */
    private static void pay(MainActivity host, String cpOrderId) {
        host.requestPay("sign", "gem_60", "60 gems", "a pile of gems", cpOrderId, "", "CNY", "60", "600", "1",
                "extra-1", "1", "s1", "Server 1", "r1", "Hero", "10", "0", "5", "Guild");
    }

    /**
     * setPaymentHandler is a static setter, so the handler set during the test is removed after
     * it, leaving other tests with none.
     */
    @After
    public void unpaid() {
        GameChannelSdk.setPaymentHandler(null);
    }

    @Test
    public void unpaidPaidAndEmptyOrders() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        BackendServer server = BackendServer.startForTests();
        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");

        pay(host, "cp-1");
        JSONObject unpaid = new JSONObject(GameMessages.await("onPayFailed").payload);
        assertEquals(GameChannelSdk.CODE_NOT_PAID, unpaid.getInt("code"));
        assertEquals("cp-1", unpaid.getString("cp_order_id"));

        // The channel's server settles the order with the backend; the SDK confirms it through /order/query.
        GameChannelSdk.setPaymentHandler((account, orderId, amount, callback) -> {
            server.markOrderPaid(orderId);
            callback.onSuccess(orderId);
        });
        GameMessages.clear();
        pay(host, "cp-2");
        JSONObject paid = new JSONObject(GameMessages.await("onPaySuccess").payload);
        assertEquals("cp-2", paid.getString("cp_order_id"));
        assertEquals(1, server.requests("/order/query").size());

        GameMessages.clear();
        // An empty cp order id comes back as an empty string in the failure payload, not as a
        // missing key.
        pay(host, "");
        assertEquals("", new JSONObject(GameMessages.await("onPayFailed").payload).getString("cp_order_id"));

        GameMessages.clear();
        host.querySkuDetail("gem_60,gem_300");
        assertEquals(-1, new JSONObject(GameMessages.await("onFunctionResult").payload).getInt("code"));
    }
}
