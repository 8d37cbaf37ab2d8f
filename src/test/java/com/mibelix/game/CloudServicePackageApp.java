package com.mibelix.game;

import org.json.JSONException;

/**
 * Test application: the game built as a cloud service package, i.e. the shipped app_config.json with
 * cloud_server_package true, which AppConfig reads when the application attaches (before the SDK picks its
 * strategy).
 */
public class CloudServicePackageApp extends ConfiguredGameApplication {
    static {
        try {
            overrides.put("cloud_server_package", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
