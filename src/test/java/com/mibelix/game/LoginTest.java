/*
 * Checks three logins on one host: a type-0 login that yields a guest user through one /login
 * request, a type-2 login that returns the same uid, and a login the backend refuses, whose
 * message is passed to the game as the failure payload.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gamebackend.stub.BackendServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game's login goes through the channel and the backend's /login back to the game. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void loginWithAndWithoutTypeAndRefusal() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        BackendServer server = BackendServer.startForTests();

        host.requestLogin(0);
        UnityPlayer.Message first = GameMessages.await("onLoginSuccess");
        JSONObject user = new JSONObject(first.payload);
        assertEquals("GameRoot", first.gameObject);
        assertTrue(user.getInt("uid") > 0);
        assertTrue(user.getBoolean("is_guest"));
        assertEquals("Guest", user.getString("account_type"));
        assertEquals(1, server.requests("/login").size());

        // Clearing before each login makes the next await wait for a fresh answer rather than
        // return the first onLoginSuccess still in the list.
        GameMessages.clear();
        host.requestLogin(2);
        JSONObject again = new JSONObject(GameMessages.await("onLoginSuccess").payload);
        assertEquals(user.getInt("uid"), again.getInt("uid"));

        GameMessages.clear();
        // Only the next login is refused, with code 10003; the game's payload is the message text
        // alone.
        server.refuseNextLogin(10003, "account banned");
        host.requestLogin(0);
        assertEquals("account banned", GameMessages.await("onLoginFailed").payload);
    }
}
