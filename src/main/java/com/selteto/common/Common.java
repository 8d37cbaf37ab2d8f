/*
 * Process-wide entry point that owns one ActivityManager and forwards host activity events to it.
 * get lazily creates the single instance. init then stores the application context, runs
 * AppInfoUtil, AppConfig, NetworkHelper and DeviceInfo setup, and attaches the ActivityManager to
 * the Application so lifecycle events reach registered listeners. Device IDs are set up
 * separately, through acceptAgreement.
 */
package com.selteto.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.AppInfoUtil;
import com.selteto.common.util.log.SDKLog;

public class Common {
  private static final String TAG = "Common";
  private final ActivityManager mActivityManager;
  private Context mContext;
  private String mDistinctId;
  private UserInfo mUserInfo;

  private boolean mIsInit = false;
  /**
   * Created on the first call to get(), which is the only way to obtain an instance.
   */
  private static Common mInstance;

  /**
   * Assigned in the constructor, so getMainHandler returns null until get() has run once.
   */
  private static Handler mMainHandler;

  private Common() {
    mActivityManager = new ActivityManager();
    mMainHandler = new Handler(Looper.getMainLooper());
  }

  public static Common get() {
    if (mInstance == null) {
      mInstance = new Common();
    }
    return mInstance;
  }

  /**
   * Guarded by mIsInit, so only the first call does any work; later calls only log.
   */
  public void init(Context context) {
    SDKLog.i(TAG,"INIT"+" Version:"+"1.0.95"+" "+mIsInit);
    if (mIsInit) return;
    mIsInit = true;

    // Prefers the application context so the stored context is not tied to a single activity.
    if (context.getApplicationContext()!=null){
      mContext = context.getApplicationContext();
    }else {
      mContext = context;
    }
    SDKLog.i(TAG, "init");
    AppInfoUtil.init(mContext);
    AppConfig.getInstance().init(mContext);
    NetworkHelper.listener(context);


    // Registration needs an Application, taken either from the context itself or from its
    // application context. If neither is an Application, lifecycle events are not tracked.
    if (context instanceof Application) {
      mActivityManager.setApplication((Application) context);
    } else {
      Context appContext = context.getApplicationContext();
      if (appContext != null && appContext instanceof Application) {
        mActivityManager.setApplication((Application) appContext);
      }
    }
    DeviceInfo.initDeviceInfo();
  }

  public void acceptAgreement(){
    // Device IDs are initialized here rather than in init.
    DeviceInfo.initDeviceIds();
  }

  public Context getContext() {
    return mContext;
  }

  public ActivityManager getActivityManager() {
    return mActivityManager;
  }

  public void registerLifecycleCallback(ActivityLifecycleCallback callback) {
    mActivityManager.registerLifecycleCallback(callback);
  }

  public void unregisterLifecycleCallback(ActivityLifecycleCallback callback) {
    mActivityManager.unregisterLifecycleCallback(callback);
  }

  /**
   * Does not set mIsInit, so a later init still runs and replaces mContext with the application
   * context. The guard in ActivityManager.setApplication prevents a second registration.
   */
  public void onApplicationCreate(@NonNull Application app) {
    mContext = app;

    // 读取日志配置
    int logLevel = SPHelper.get("log_level", 0);
    // The stored level defaults to 0 when the key is absent.
    SDKLog.setLevel(logLevel);

    mActivityManager.setApplication(app);
  }

  public void onActivityRestarted(@NonNull Activity activity) {
    mActivityManager.onActivityRestarted(activity);
  }

  public void onNewIntent(@NonNull Activity activity, @NonNull Intent intent) {
    mActivityManager.onNewIntent(activity, intent);
  }

  public void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @NonNull Intent data) {
    mActivityManager.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    mActivityManager.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
  }

  /**
   * The activity argument is not passed on; only the key code and event reach listeners.
   */
  public boolean onKeyDown(Activity activity, int keyCode, KeyEvent keyEvent) {
    return mActivityManager.onKeyDown(keyCode, keyEvent);
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    mActivityManager.onWindowFocusChanged(hasFocus);
  }

  public void onBackPressed() {
    mActivityManager.onBackPressed();
  }

  public void setUserInfo(UserInfo userInfo) {
    mUserInfo = userInfo;
  }

  public UserInfo getUserInfo() {
    return mUserInfo;
  }

  public String getDeviceId() {
    return DeviceInfo.getDeviceId();
  }

  public static Handler getMainHandler() {
    return mMainHandler;
  }
}
