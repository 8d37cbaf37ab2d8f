package com.mibelix.game;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.selteto.common.AppConfig;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test application: the game built with an app_config.json that differs from the shipped one by
 * {@link #overrides} (set in a test class's @BeforeClass, which runs before the application is created); AppConfig
 * reads it when the application attaches, before the SDK starts. Android grants the manifest's normal permissions
 * at install, Robolectric leaves them to the test: this application grants them before the SDK starts.
 */
public class ConfiguredGameApplication extends GameApplication {
    /** app_config.json keys this build sets otherwise. */
    static final JSONObject overrides = new JSONObject();

    @Override
    protected void attachBaseContext(Context base) {
        AppConfig.getInstance().init(new ConfiguredAssets(base));
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }

    /** The app's context with assets whose app_config.json carries the overrides. */
    private static final class ConfiguredAssets extends ContextWrapper {
        private final AssetManager assets;

        ConfiguredAssets(Context base) {
            super(base);
            try (InputStream in = base.getAssets().open("app_config.json")) {
                JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (Iterator<String> keys = overrides.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    config.put(key, overrides.get(key));
                }
                File apk = File.createTempFile("configured-build", ".zip");
                apk.deleteOnExit();
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/app_config.json"));
                    zip.write(config.toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                assets = AssetManager.class.getDeclaredConstructor().newInstance();
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException("configured build's assets", e);
            }
        }

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }
}
