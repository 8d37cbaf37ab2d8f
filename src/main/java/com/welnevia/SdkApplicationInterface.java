package com.welnevia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * A channel's application hooks, created by name as com.welnevia.&lt;sdk_channel&gt;.ImplementApplication
 * (public no-arg constructor) and called from WelneViaApplication.
 */
public interface SdkApplicationInterface {
    void onApplicationAttachBaseContext(Application application, Context base);

    void onApplicationCreate(Application application);

    void onApplicationConfigurationChanged(Configuration newConfig);
}
