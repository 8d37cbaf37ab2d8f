package com.mibelix.game;

import com.selteto.common.AppConfig;

/**
 * Unity main activity hosted in a plain UnityPlayerActivity.
 */
public class MainActivity extends BamBooUnityPlayerProxyActivity {
    //Returns the SDK Appid from the app configuration
    @Override
    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }
}
