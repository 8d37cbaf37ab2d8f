package com.mibelix.game;

import com.welnevia.WelneViaSplashActivity;

/**
 * The launcher: shows the splash, then starts the Unity host that the app config selects, with the splash's
 * extras.
 */
public class SplashActivity extends WelneViaSplashActivity {
    @Override
    public void onSplashStop() {
        BambooUnityActivitySelector.startMainActivity(this, getIntent());
        finish();
    }
}
