package com.mibelix.game;

import static org.junit.Assert.assertEquals;

import com.gamebackend.stub.BackendServer;
import com.gamebackend.stub.ReceivedRequest;
import com.selteto.common.helper.SPHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The attribution rules of a build with API attribution: the remote addiction rule (from /appConfig/get after
 * consent) and each purchase, once per game order, go to the match host's event report. Such a build also loads
 * the native OAID library at start, which this machine lacks: the start goes on without it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ConfiguredGameApplication.class)
public class RemoteAttributionRulesTest {
    @BeforeClass
    public static void build() throws Exception {
        ConfiguredGameApplication.overrides.put("api_attribution", true).put("advert_channel", "api");
    }

    @Test
    public void remoteAddictionRuleAndPurchasesOncePerOrder() throws Exception {
        BackendServer server = BackendServer.startForTests();
        server.setAppConfig("addiction_name", "level_up");
        server.setAppConfig("addiction_field", "level");
        server.setAppConfig("addiction_value", "10");
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess");
        GameHost.accept(host);
        GameMessages.await("onAgreementSuccess");
        Received.await("the addiction rule", () -> SPHelper.get("addiction_value", "").isEmpty() ? null : true);

        host.taEvent("level_up", "{\"level\":9}");
        host.taEvent("level_up", "{\"level\":10}");
        host.taEvent("bamboo_pay_success", "{\"money\":600,\"currency\":\"CNY\",\"cp_order_id\":\"A1\"}");
        host.taEvent("bamboo_pay_success", "{\"money\":600,\"currency\":\"CNY\",\"cp_order_id\":\"A1\"}");
        host.taEvent("bamboo_pay_success", "{\"money\":300,\"currency\":\"CNY\",\"cp_order_id\":\"B2\"}");

        Received.requests(server, "/analytics/event/report", 3);
        Thread.sleep(1000); // any report sent in excess arrives meanwhile
        List<String> reports = new ArrayList<>();
        for (ReceivedRequest report : server.requests("/analytics/event/report")) {
            reports.add(report.param("event_name") + " " + report.param("amount"));
        }
        reports.sort(null);
        assertEquals("[BAMBOO_ADDICTION 0, PURCHASE 300, PURCHASE 600]", reports.toString());
    }
}
