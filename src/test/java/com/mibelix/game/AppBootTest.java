/*
 * Checks that the application Android creates from the manifest boots the SDK before any activity
 * exists: the SDK shares the very application as its context, reads its channel from config,
 * installs its crash handler and has an advert adapter. It then checks that an activity built
 * afterwards is the one the SDK's activity manager reports.
 */
package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.exception.DefaultUncaughtExceptionHandler;
import com.welnevia.BambooAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Android creates GameApplication, which boots the SDK through WelneViaApplication. */
@RunWith(RobolectricTestRunner.class)
public class AppBootTest {
    @Test
    public void applicationBootsTheSdk() {
        // No activity has been built yet, so each assert below depends on the application's own
        // startup alone.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApplication);
        // assertSame, not assertEquals: the SDK must hold this exact application instance, not a
        // wrapper context.
        assertSame(app, Common.get().getContext());
        assertEquals("zhuzi", AppConfig.getInstance().getSdkChannel());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultUncaughtExceptionHandler);
        assertNotNull(BambooAnalytics.get().getAdvertAdapter());

        // The lifecycle callbacks registered at boot track the resumed activity.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(host, Common.get().getActivityManager().getActivity());
    }
}
