package com.mibelix.game;

import com.welnevia.WelneViaApplication;
import com.selteto.common.util.log.SDKLog;

public class GameApplication extends WelneViaApplication {

    @Override
    public void onCreate() {
        // Logged before the SDK application's own onCreate runs.
        SDKLog.d("bamboounity", "GameApplication");
        super.onCreate();
    }
}
