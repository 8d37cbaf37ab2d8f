package com.mibelix.game;

import android.app.Activity;
import android.os.Bundle;

import com.welnevia.Sdk;
import com.selteto.common.AppConfig;

/**
 * Cocos game activity starter.
 *
  */
public class MainCocosActivity extends BambooCocosProxyActivity {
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

    //When exiting,use this method to exit the activity
    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first, then the SDK exit is triggered with this activity.
        super.onBackPressed();
        Sdk.getInstance().exit(activity);
    }
}
