/*
 * Starts the host past consent, logs in, then makes a run of game calls whose answers arrive as
 * messages. Order matters because result clears the received messages after each read, so each
 * await sees only the answer to the latest call.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exit, pages, share, notch, extend, storage, language and float ball. */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    /**
     * Waits for the first message with that method name, parses its payload as JSON and clears the
     * list; without the clear, onFunctionResult, which answers four calls here, would keep
     * matching its first answer.
     */
    private static JSONObject result(String method) throws Exception {
        JSONObject payload = new JSONObject(GameMessages.await(method).payload);
        GameMessages.clear();
        return payload;
    }

    @Test
    public void callsAnswerTheGame() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");
        // Clearing drops the login and earlier messages before onExitSuccess is awaited.
        GameMessages.clear();

        host.requestExit();
        GameMessages.await("onExitSuccess");

        host.openAppStore();
        // The app store call is checked through the activity it starts, not a game message: the
        // intent's data is a market URI of the package id.
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("market://details?id=com.mibelix.game", store.getDataString());
        host.customServer();
        assertEquals("CUSTOM_SERVER", result("onFunctionResult").getString("function"));
        host.userCenter();
        assertEquals(-1, result("onFunctionResult").getInt("code"));

        // No share runtime ships with this program, so the game is told the share was not handled.
        host.sharedLink("Come play", "https://game.example/invite");
        assertEquals(-1, result("onShareFailed").getInt("code"));

        host.requestNotch();
        assertTrue(result("onNotchSuccess").has("hasNotch"));
        host.requestExtend("channel_info", "{}");
        assertEquals("zhuzi", new JSONObject(result("onExtendSuccess").getString("info")).getString("sdk_channel"));
        host.requestSetStorage("slot", "7");
        // Setting storage is also answered with onStorage, so that answer is cleared first;
        // otherwise the read below would return the set's reply instead of the stored value.
        GameMessages.await("onStorage");
        GameMessages.clear();
        host.requestStorage("slot");
        assertEquals("7", result("onStorage").getString("value"));
        host.requestSetLanguage("en");
        assertEquals(0, result("onFunctionResult").getInt("code"));
        host.enableFloatBall(true);
        assertEquals(-1, result("onFunctionResult").getInt("code"));
    }
}
