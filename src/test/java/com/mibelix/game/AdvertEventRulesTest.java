package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gamebackend.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the advert pipeline applies to the game's events on their way to ThinkingData: renamed and preset
 * events, and retention counted by calendar day (UTC+8) per account.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertEventRulesTest {
    private static final long DAY = 86400;

    @Test
    public void renamesPresetEventsAndRetentionDays() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        BackendServer server = BackendServer.startForTests();

        host.taEvent("af_tutorial_completion", "{\"step\":3}");
        assertEquals(3, Received.taRecord(server, "track", "tutorial_completion", p -> true).getInt("step"));
        // The start of a day's play sets the channel user properties.
        host.taEvent("ta_app_start", "{}");
        JSONObject channel = Received.taRecord(server, "user_set", null, p -> p.has("bamboo_debug_trace"));
        assertEquals("zhuzi", channel.getString("channel"));

        // u1 first played yesterday, u2 the day before; u3 plays for the first time today.
        long now = System.currentTimeMillis() / 1000;
        long today = now - (now + 8 * 3600) % DAY;
        firstPlayed(host, "u1", today - DAY);
        firstPlayed(host, "u2", today - 2 * DAY);
        for (String openId : new String[] {"u1", "u1", "u2", "u3"}) {
            host.taEvent("bamboo_account_login", "{\"open_id\":\"" + openId + "\"}");
        }
        host.taEvent("rules_done", "{}");
        Received.taRecord(server, "track", "rules_done", p -> true);

        assertTrue(Received.taRecords(server, "track", "af_tutorial_completion").isEmpty());
        assertEquals("[u1]", openIds(server, "retention2"));
        assertEquals("[u2]", openIds(server, "retention3"));
        assertTrue(Received.taRecords(server, "track", "retention7").isEmpty());
    }

    private static void firstPlayed(MainActivity host, String openId, long dayStart) {
        host.getSharedPreferences("login_day:" + openId, Context.MODE_PRIVATE).edit()
                .putInt("day", 1).putLong("time", dayStart).commit();
    }

    private static String openIds(BackendServer server, String event) {
        StringBuilder ids = new StringBuilder();
        for (JSONObject record : Received.taRecords(server, "track", event)) {
            ids.append(ids.length() == 0 ? "" : ",").append(record.optJSONObject("properties").optString("open_id"));
        }
        return "[" + ids + "]";
    }
}
