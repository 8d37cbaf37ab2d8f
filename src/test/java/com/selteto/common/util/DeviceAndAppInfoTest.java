package com.selteto.common.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import com.android.data.sdk.utils.ConfigPrefs;
import com.android.data.sdk.utils.DeviceIdentifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.charset.Charset;

/**
 * The device key from the device's ids, the config prefs, the shipped assets/app_info and the module
 * versions from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndAppInfoTest {

    /** The key's rule: the bytes chain-XORed, the first one with the length, then Base64. */
    private static String deviceKey(String joined) {
        byte[] b = joined.getBytes(Charset.defaultCharset());
        b[0] = (byte) ((b.length & 255) ^ b[0]);
        for (int i = 1; i < b.length; i++) b[i] = (byte) (b[i] ^ b[i - 1]);
        return new String(Base64.encode(b, 0), Charset.defaultCharset());
    }

    @Test
    public void deviceKeyPrefsAppInfoAndModuleVersions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSystemProperties.override("wlan.lge.wifimac", "a0b1c2d3e4f5");
        ShadowSystemProperties.override("persist.service.bdroid.bdaddr", "0A1B2C3D4E5F");
        ShadowSystemProperties.override("ro.serialno", "R58M1234ABC");

        assertEquals("R58M1234ABC", DeviceIdentifier.getDeviceSerial());
        assertEquals(deviceKey("a0b1c2d3e4f5|0a1b2c3d4e5f||r58m1234abc"), DeviceIdentifier.buildDeviceKey(app));

        ConfigPrefs.putConfig(app, "launches", 3);
        assertEquals(3, ConfigPrefs.getConfig(app, "launches", 0));
        ConfigPrefs.removeConfig(app, "launches");
        assertEquals(0, ConfigPrefs.getConfig(app, "launches", 0));

        // assets/app_info ships as plain KEY=VALUE text; the app reads it at start.
        assertEquals("1002", AppInfoUtil.get(AppInfoUtil.KEY_GAME_ID));
        JSONObject gameInfo = AppInfoUtil.buildGameInfo();
        assertEquals("zhuzi", gameInfo.getString("channel"));
        assertEquals(1002, gameInfo.getInt("game_id"));
        assertEquals("1.0.0", gameInfo.getString("client_version"));

        assertEquals("1.0.0:1.0.0:1.0.0", SdkUtil.getSdkSimpleVersion(app));
    }
}
