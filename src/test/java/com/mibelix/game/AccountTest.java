/*
 * Runs the account calls one after another against a stub backend, each checked by the message the
 * game receives or by what the backend and preferences hold.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.gamebackend.stub.BackendServer;
import com.selteto.common.helper.SPHelper;
import com.welnevia.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Logout, logout without popup, guest upgrade, account inherit and restart from the game. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test
    public void accountCallsAnswerTheGame() throws Exception {
        MainActivity host = GameHost.startAndAccept();
        BackendServer server = BackendServer.startForTests();
        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");

        // Cleared before each step so await matches that step's message, not one left over from
        // before.
        GameMessages.clear();
        host.requestGuestUpgrade();
        assertFalse(new JSONObject(GameMessages.await("onLoginSuccess").payload).getBoolean("is_guest"));

        GameMessages.clear();
        host.requestAccountInherit();
        // The referrer dialog is built in work handed to the main thread, so it is looked up only
        // after GameMessages.idle.
        GameMessages.idle();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.game_sdk_referrer_et)).setText("INHERIT-42");
        // The first confirm only swaps to the hint step, and would toast and stay on empty text;
        // the second dismisses the dialog and passes the trimmed code on.
        input.findViewById(R.id.game_sdk_referrer_confirm).performClick();
        input.findViewById(R.id.game_sdk_referrer_confirm2).performClick();
        GameMessages.await("onLoginSuccess");
        assertEquals("INHERIT-42", server.requests("/user/inherit").get(0).param("inherit_id"));

        GameMessages.clear();
        host.requestLogout();
        GameMessages.await("onLogoutSuccess");

        host.requestLogin(0);
        GameMessages.await("onLoginSuccess");
        GameMessages.clear();
        host.requestLogoutWithoutPop();
        GameMessages.await("onLogoutSuccess");
        // The default is true, so reading false shows that logout without popup stored
        // AcceptAgreement as false.
        assertFalse(SPHelper.get("AcceptAgreement", true));

        host.requestRestartActivity();
        assertEquals(MainActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
