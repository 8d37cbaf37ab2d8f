package com.mibelix.game;

import android.app.Activity;
import android.os.Bundle;

import com.welnevia.Sdk;
import com.selteto.common.AppConfig;

/**
 * Unity main activity hosted in a FragmentActivity.
 */
public class MainFragmentActivity extends BamBooUnityPlayerFragmentProxyActivity {
    /**
     * Assigned in onCreate and null before then.
     */
    public Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
    }
    //Returns the SDK Appid from the app configuration
    @Override
    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed and exits the SDK using this activity.
        Sdk.getInstance().exit(activity);
    }
}
