/*
 * Builds the Cocos host activity with a proxy callback that records the name of each WelneVia
 * callback method called. It then presses Back and checks that the activity finishes and that the
 * last callback was onExitSuccess.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnevia.WelneVia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The Cocos host starts, and Back ends in the SDK's exit through the channel adapter. */
@RunWith(RobolectricTestRunner.class)
public class CocosHostTest {
    @Test
    public void backExitsThroughTheSdk() throws Exception {
        List<String> results = new ArrayList<>();
        WelneVia.getInstance().setCallback((WelneVia.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WelneVia.Callback.class}, (proxy, method, args) -> results.add(method.getName())));
        MainCocosActivity host = Robolectric.buildActivity(MainCocosActivity.class).setup().get();
        assertEquals("1002", host.getAppId());

        host.onBackPressed();
        // Lets queued work run, so the exit result has arrived before the checks.
        GameMessages.idle();

        assertTrue(host.isFinishing());
        // Only the last recorded name is checked, so earlier callbacks during startup do not
        // affect the result.
        assertEquals("onExitSuccess", results.get(results.size() - 1));
    }
}
