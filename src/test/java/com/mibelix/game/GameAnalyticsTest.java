package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appsflyer.AppsFlyerLib;
import com.gamebackend.stub.BackendServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * In a build that configures Adjust and AppsFlyer, a game event reaches ThinkingData and
 * both trackers as the advert pipeline maps it (Adjust by the token adjust_event.json names, AppsFlyer as its
 * purchase event).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConfiguredGameApplication.class)
public class GameAnalyticsTest {
    @BeforeClass
    public static void build() throws Exception {
        ConfiguredGameApplication.overrides
                .put("adjust_token", "loc4ladjtokn")
                .put("appsflyer_dev_key", "local-af-dev-key")
                // a debug build: Adjust runs in its sandbox and logs what it is given
                .put("is_log_debug", 1);
    }

    @Test
    public void gameEventReachesThinkingDataAdjustAndAppsFlyer() throws Exception {
        BackendServer server = BackendServer.startForTests();
        AppsFlyerLib.getInstance().setDebugLog(true);
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess");
        GameHost.accept(host);
        GameMessages.await("onAgreementSuccess");

        host.taEvent("bamboo_pay_success",
                "{\"money\":699,\"currency\":\"CNY\",\"cp_order_id\":\"A1\",\"item_id\":\"gem\",\"order_id\":\"o1\"}");

        assertEquals(699, Received.taRecord(server, "track", "bamboo_pay_success", p -> true).getInt("money"));
        Received.log("Adjust", "event(6.99000 CNY, 'paysc1')");
        Received.log("AppsFlyer", "sendTrackingWithEvent: af_purchase");
        // AppsFlyer finds no deferred deep link here: the listener takes that answer without failing.
        Received.log("AppsFlyer", "Calling onDeepLinking");
        assertFalse(Received.logged("AppsFlyer", "getClickEvent"));
    }
}
