/*
 * Routes the application's attach, create and configuration-change callbacks into an
 * ApplicationExecute instance, which sets up the shared SDK modules, the advert adapter and a
 * channel-specific proxy loaded by reflection. attachBaseContext creates that instance, and the
 * later callbacks use it, so they rely on Android calling attachBaseContext before onCreate. At
 * each stage the SDK work runs before the proxy hears of it. A nested lifecycle tracker keeps a
 * reference to the currently resumed activity.
 */
package com.welnevia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.multidex.MultiDex;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.exception.ErrorReporter;
import com.selteto.common.util.log.SDKLog;

/**
 * App初始化Application
 */
public class WelneViaApplication extends Application {

    /**
     * Set true before any SDK initialisation runs, so it means attach has started, not that setup
     * has finished.
     */
    public static boolean mIsAppInit = false;
    private static final String TAG = "WelneViaApplication";
    private ApplicationExecute applicationExecute;

    /**
     * sdk应用Application处理事件
     */
    static public class ApplicationExecute {
        private SdkApplicationInterface listener;
        /**
         * Static and shared across instances; null before attach, the base context after
         * attachBaseContext, then replaced by the Application itself in onCreate.
         */
        private static Context mApp;

        public static Context getApp() {
            return mApp;
        }

        /**
         * Context初始化处理事件。
         */
        public void attachBaseContext(Application application, Context base) {
            // 初始化MultiDex
            MultiDex.install(base);
            // MultiDex is installed before the other calls so that classes they load from
            // secondary dex files resolve on older platforms.
            mApp = base;
            Common.get().init(base);
            SDKLog.i(TAG, "attachBaseContext");

            ErrorReporter.setUncaughtExceptionHandler();
            AppConfig.getInstance().init(base);

            AdvertInterface advertAdapter = BambooAnalytics.get().getAdvertAdapter();
            if (advertAdapter != null) {
                advertAdapter.attachBaseContext(base);
            }

            // Must come after AppConfig init, because the proxy class name is built from the
            // channel that AppConfig returns.
            listener = initProxyApplication();
            if (null != listener) {
                listener.onApplicationAttachBaseContext(application, base);
            }
        }

        /**
         * 应用创建处理事件。
         */
        public void onCreate(Application app) {
            SDKLog.i(TAG, "onCreate");
            mApp = app;
            AdvertInterface advertAdapter = BambooAnalytics.get().getAdvertAdapter();
            if (advertAdapter != null) {
                // The adapter receives the Application together with WelneVia's shared advert
                // listener, so advert events reach WelneVia.
                advertAdapter.applicationCreate(app, WelneVia.getInstance().innerAdvertListener);
            }
            Common.get().onApplicationCreate(app);
            Sdk.getInstance().getBambooNotification().registerActivityLifecycle();
            // 注册Activity的生命周期的回调函数
            WelneVia.getInstance().registerActivityLifecycle();
            // The proxy is told last, after the SDK's own lifecycle registrations are in place.
            if (null != listener)
                listener.onApplicationCreate(app);
        }

        /**
         * Configuration changes are only forwarded to the proxy; nothing else in the SDK is
         * notified here.
         */
        public void onConfigurationChanged(Configuration newConfig) {
            if (listener != null) {
                listener.onApplicationConfigurationChanged(newConfig);
            }
        }

        /**
         * 获取sdk应用处理事件
         */
        private SdkApplicationInterface initProxyApplication() {
            try {
                // The class name is com.welnevia.<channel>.ImplementApplication, and the class
                // needs a public no-arg constructor. A missing class only logs a warning and
                // leaves listener null, so every listener call is null-checked.
                Class clazz = Class.forName("com.welnevia." + AppConfig.getInstance().getSdkChannel() + ".ImplementApplication");
                return (SdkApplicationInterface) clazz.newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                SDKLog.w(TAG, "当前渠道没有设置ImplementApplication");
            }
            return null;
        }
    }

    public Activity mActivity;
    /**
     * Inner (non-static) class so its callbacks can write the outer mActivity field.
     */
    class ResumedActivityTracker extends ActivityLifecycleCallback {

        @Override
        public void onActivityResumed(Activity activity) {

            // mActivity is the most recently resumed activity, and it is set to null when that
            // activity stops.
            mActivity = activity;
        }

        @Override
        public void onActivityStopped(Activity activity) {

            if (mActivity == activity) {
                mActivity = null;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        mIsAppInit = true;
        // The only place applicationExecute is assigned; onCreate and onConfigurationChanged would
        // throw if called before this.
        applicationExecute = new ApplicationExecute();
        applicationExecute.attachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationExecute.onCreate(this);
        // Registered in onCreate, so mActivity stays null until the first activity resumes after
        // that.
        registerActivityLifecycleCallbacks(new ResumedActivityTracker());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applicationExecute.onConfigurationChanged(newConfig);
    }
}
