/*
 * Drives a MainActivity that GameHost has started and accepted, logs in, and then checks role
 * reports, analytics events with super properties and timing, multi-entry logs and user properties
 * against the BackendServer stub. Each check waits through Received.await, which idles the main
 * looper until the stub holds the record. The test waits for onLoginSuccess before the role
 * update. It calls setBBSuperProperties and timeEvent before taEvent, and then expects season and
 * #duration on that event.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gamebackend.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Role reports and the game's analytics calls reach the analytics receiver and /role/save, its
 * logs the log-data receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class RoleAndAnalyticsTest {
    /** The first record of that event name or type whose properties carry the key. */
    private static JSONObject awaitEvent(BackendServer server, String name, String key) throws InterruptedException {
        // Matches either #event_name or #type, so the same helper finds track events and user_set
        // records. A record without properties, or without the key, is skipped and the wait goes
        // on.
        return Received.await("analytics record " + name, () -> {
            for (JSONObject e : server.taEvents()) {
                boolean named = name.equals(e.optString("#event_name")) || name.equals(e.optString("#type"));
                if (named && e.optJSONObject("properties") != null && e.optJSONObject("properties").has(key)) return e;
            }
            return null;
        });
    }

    @Test
    public void roleAndEventsReachTheReceiver() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        BackendServer server = BackendServer.startForTests();
        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");

        // The arguments are positional: guild-7 and faction-2 are checked later as party_id and
        // party_role_id, and r9 as role_id on /role/save.
        host.requestUpdateRole("s1", "Server 1", "r9", "Hero", "12", "3", "100", "m", "5000", "guild-7", "Guild",
                "p1", "Mage", "faction-2", "Faction", "", "plat", "1700000000", "2");
        JSONObject role = awaitEvent(server, "bamboo_role_enter", "party_id").getJSONObject("properties");
        assertEquals("guild-7", role.getString("party_id"));
        assertEquals("faction-2", role.getString("party_role_id"));
        assertEquals("r9", Received.requests(server, "/role/save", 1).get(0).param("role_id"));

        host.setBBSuperProperties("{\"season\":\"s3\"}");
        host.timeEvent("level_done");
        host.taEvent("level_done", "{\"level\":4}");
        JSONObject event = awaitEvent(server, "level_done", "level").getJSONObject("properties");
        assertEquals(4, event.getInt("level"));
        assertEquals("s3", event.getString("season"));
        assertTrue(event.has("#duration"));

        host.logMulti("[{\"log_level\":\"info\",\"log_message\":\"entered\"},"
                + "{\"log_level\":\"error\",\"log_message\":\"lag\"}]");
        // Waits for exactly two entries, which are expected in the order of the logMulti array.
        List<JSONObject> logs = Received.await("two log entries",
                () -> server.logEntries().size() == 2 ? server.logEntries() : null);
        assertEquals("entered", logs.get(0).getString("log_message"));
        assertEquals("error", logs.get(1).getString("log_level"));

        host.taUserSet("{\"nickname\":\"Hero\"}");
        assertEquals("Hero", awaitEvent(server, "user_set", "nickname").getJSONObject("properties").getString("nickname"));
        // The preset properties come back as a JSON object string; the check only needs it to be
        // non-empty.
        assertTrue(new JSONObject(host.getBBPresetProperties()).length() > 0);
    }
}
