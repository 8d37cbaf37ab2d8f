/*
 * Drives the Unity host from a fresh start through the consent screen: it waits for init, checks
 * that the stored agreement flag is still unset, taps accept, then waits for the game's agreement
 * message, the flag and an analytics event held by the backend.
 */
package com.mibelix.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gamebackend.stub.BackendServer;
import com.selteto.common.helper.SPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Accepting the consent screen starts analytics and tells the game. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void acceptStartsAnalyticsAndAnswersTheGame() throws Exception {
        BackendServer server = BackendServer.startForTests();
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameMessages.await("onInitSuccess");
        // Before the tap the flag reads false, so a true here would mean consent was stored
        // without the user accepting.
        assertFalse(SPHelper.get("AcceptAgreement", false));

        GameHost.accept(host);

        GameMessages.await("onAgreementSuccess");
        assertTrue(SPHelper.get("AcceptAgreement", false));
        // The analytics SDK, started by consent, reports to the backend's receiver.
        Received.await("an analytics upload", () -> server.taEvents().isEmpty() ? null : true);
        assertFalse(server.taEvents().isEmpty());
    }
}
