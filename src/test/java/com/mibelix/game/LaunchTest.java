/*
 * Follows the launch path: it resolves the package's launch intent, runs SplashActivity with it,
 * advances the main looper so the splash starts its next activity, then builds MainActivity from
 * that intent and checks that the consent screen's accept button exists after init.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.welnevia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The launcher's splash starts the Unity host, which shows the consent screen over the game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void splashStartsTheHostWithTheConsentScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // The extra is the string "0"; the splash passes it on unchanged to the host intent, as
        // the check below shows.
        launch.putExtra("isShowAgreeInSplash", "0");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Robolectric's main looper runs scheduled work only as its clock is advanced, so idling
        // for three seconds runs anything the splash scheduled within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("0", next.getStringExtra("isShowAgreeInSplash"));

        Activity host = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        GameMessages.await("onInitSuccess");
        // A second idle after init runs posted UI work, so the consent view is attached before
        // findViewById looks for it.
        GameMessages.idle();
        assertNotNull(host.findViewById(R.id.bamboo_core_sdk_agreement_accept));
    }
}
