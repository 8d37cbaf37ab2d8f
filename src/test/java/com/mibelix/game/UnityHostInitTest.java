/*
 * Builds MainActivity under Robolectric, names the Unity game object, and checks that requestInit
 * is answered by an onInitSuccess message sent to that object.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's requestInit on the Unity host reaches the game as onInitSuccess. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostInitTest {
    @Test
    public void requestInitAnswersTheGame() throws Exception {
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        host.setUnityGameObjectName("GameRoot");
        // Drops messages left from activity setup, so the await below can only match the answer to
        // requestInit.
        GameMessages.clear();

        host.requestInit();

        UnityPlayer.Message init = GameMessages.await("onInitSuccess");
        assertEquals("GameRoot", init.gameObject);
    }
}
