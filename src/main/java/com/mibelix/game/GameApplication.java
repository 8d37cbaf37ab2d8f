package com.mibelix.game;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.welnevia.WelneViaApplication;
import com.selteto.common.util.log.SDKLog;

/**
 * Also the WorkManager configuration provider: with no manifest merging WorkManager's start-up initializer is
 * absent, so WorkManager initialises itself from here on first use (delayed local notifications).
 */
public class GameApplication extends WelneViaApplication implements Configuration.Provider {

    @Override
    public void onCreate() {
        // Logged before the SDK application's own onCreate runs.
        SDKLog.d("bamboounity", "GameApplication");
        super.onCreate();
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
