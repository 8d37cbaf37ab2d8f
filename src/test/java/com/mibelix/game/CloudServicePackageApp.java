package com.mibelix.game;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.selteto.common.AppConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test application: the game built as a cloud service package, i.e. the shipped app_config.json with
 * cloud_server_package true, which AppConfig reads when the application attaches (before the SDK picks its
 * strategy).
 */
public class CloudServicePackageApp extends GameApplication {
    @Override
    protected void attachBaseContext(Context base) {
        AppConfig.getInstance().init(new CloudServicePackageAssets(base));
        super.attachBaseContext(base);
    }

    /** The app's context with assets whose app_config.json says cloud_server_package true. */
    static final class CloudServicePackageAssets extends ContextWrapper {
        private final AssetManager assets;

        CloudServicePackageAssets(Context base) {
            super(base);
            try {
                JSONObject config = new JSONObject(read(base.getAssets().open("app_config.json")));
                config.put("cloud_server_package", true);
                File apk = File.createTempFile("cloud-service-package", ".zip");
                apk.deleteOnExit();
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                    zip.putNextEntry(new ZipEntry("assets/app_config.json"));
                    zip.write(config.toString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                assets = AssetManager.class.getDeclaredConstructor().newInstance();
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
            } catch (Exception e) {
                throw new IllegalStateException("cloud service package assets", e);
            }
        }

        @Override
        public AssetManager getAssets() {
            return assets;
        }

        private static String read(InputStream in) throws java.io.IOException {
            try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = input.read(buffer)) != -1) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        }
    }
}
