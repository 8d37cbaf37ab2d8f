/*
 * Initialises Common with a plain Application. It then checks that AppConfig holds the channel,
 * the backend and analytics URLs on a local loopback port, and the analytics app id read from the
 * shipped config asset.
 */
package com.selteto.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Common.init reads the shipped assets/app_config.json into AppConfig. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonInitTest {
    @Test
    public void initReadsTheShippedConfig() {
        Application app = RuntimeEnvironment.getApplication();
        Common.get().init(app);
        // Read after init, which is what fills the config.
        AppConfig config = AppConfig.getInstance();
        assertEquals(app, Common.get().getContext());
        assertEquals("zhuzi", config.getSdkChannel());
        assertEquals("http://127.0.0.1:17080", config.getBambooUrl());
        assertEquals("http://127.0.0.1:17080", config.getTaServerUrl());
        assertEquals("local-ta-app", config.getTaAppId());
    }
}
