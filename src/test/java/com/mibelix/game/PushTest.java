package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.gamebackend.stub.BackendServer;
import com.selteto.api.push.PushConfig;
import com.selteto.api.push.PushListener;
import com.selteto.api.push.PushManager;
import com.selteto.api.push.PushRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The Unity host initialises push once the user has consented; with no push runtime shipped push
 * answers "not handled", and a runtime given later takes the calls and its token reaches listener and uploader.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** A push runtime as a side-loaded push module would give one. */
    private static final class Runtime implements PushRuntime {
        final List<PushConfig> configs = new ArrayList<>();
        final List<String> shown = new ArrayList<>();

        @Override public void initialize(Context context, PushConfig config) { configs.add(config); }
        @Override public String currentToken(Context context) { return "tok-1"; }
        @Override public boolean showLocalNotification(Context context, long notifyId, String title, String message,
                                                       long delayMillis, String extras) {
            return shown.add(title);
        }
    }

    @Test
    public void hostInitialisesPushAfterConsentAndARegisteredRuntimeTakesOver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("MOB_PUSH_APPKEY", "mobkey123");
        List<String> tokens = new ArrayList<>();
        List<String> uploaded = new ArrayList<>();
        PushManager.setListener(new PushListener() {
            @Override public void onPushToken(String token) { tokens.add(token); }
            @Override public void onNotificationData(int notifyId, Bundle bundle) { }
        });

        BackendServer.startForTests();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        GameMessages.await("onInitSuccess");
        GameHost.accept(controller.get());
        GameMessages.await("onAgreementSuccess");
        controller.pause().resume();

        // No push runtime is shipped: nothing is shown and there is no token.
        List<Integer> codes = new ArrayList<>();
        assertFalse(PushManager.showLocalNotification(app, "t", "m", 1L, 0L, null, r -> codes.add(r.getCode())));
        assertEquals(-1, (int) codes.get(0));
        assertNull(PushManager.currentToken());

        // A runtime given now is initialised with the host's config, and its token reaches the listener.
        Runtime runtime = new Runtime();
        PushManager.registerRuntime(runtime);
        assertEquals("mobkey123", runtime.configs.get(0).getMobPushAppKey());
        assertEquals("tok-1", tokens.get(0));
        assertTrue(PushManager.showLocalNotification(app, "hello", "m", 2L, 0L, null));
        assertEquals("hello", runtime.shown.get(0));

        // With an uploader configured each new token is uploaded once.
        PushManager.initialize(app, new PushConfig("", false, "mobkey123", "", uploaded::add));
        PushManager.onTokenReceived(app, "tok-2");
        PushManager.onTokenReceived(app, "tok-2");
        assertEquals(List.of("tok-1", "tok-2"), uploaded);
        assertEquals("tok-2", PushManager.currentToken());
    }
}
