/*
 * Tracks which Android activities are current and visible, and passes lifecycle, configuration and
 * input events on to registered ActivityLifecycleCallback listeners. After setApplication hooks
 * this object into the Application, the framework calls the standard lifecycle and component
 * methods directly. The restart, new-intent, activity-result, permission, key, focus and back
 * methods are reached only when something forwards them, as Common does. Handlers update the
 * tracked activity state where needed, then loop over a copy-on-write list, so listeners may
 * register or unregister during dispatch.
 */
package com.selteto.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selteto.common.util.log.SDKLog;

import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityManager implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {
  private static final String TAG = "ActivityManager";
  /**
   * Each dispatch loop iterates a snapshot of this list. Adding or removing a listener from inside
   * a callback therefore takes effect from the next event and does not throw
   * ConcurrentModificationException.
   */
  private final CopyOnWriteArrayList<ActivityLifecycleCallback> mCallbackList = new CopyOnWriteArrayList<>();
  /**
   * Counts started activities minus stopped ones and is static, so all instances share it. For
   * example, A started (1), B started (2), A stopped (1) still reads as foreground.
   */
  private static int mShowActivityCount = 0;

  /**
   * Holds the last activity seen in created, started, restarted or resumed. It is not cleared on
   * destroy, so callers should check it with isValid.
   */
  private Activity mCurrentActivity;
  /**
   * Holds the last resumed activity whose class name contains one of the two prefixes tested in
   * onActivityResumed.
   */
  private Activity mOwnActivity;
  private Application application;

  public Activity getActivity() {
    return mCurrentActivity;
  }

  public Activity getOwnActivity() {
    return mOwnActivity;
  }

  /**
   * Returns the first usable candidate in this order: the argument, the current activity, then the
   * own activity. Returns null when all three are null, destroyed or finishing.
   */
  public Activity getValidActivity(Activity activity) {
    if (isValid(activity)) return activity;
    if (isValid(mCurrentActivity)) return mCurrentActivity;
    if (isValid(mOwnActivity)) return mOwnActivity;
    return null;
  }

  public static boolean isValid(Activity activity) {
    return activity != null && !activity.isDestroyed() && !activity.isFinishing();
  }

  /**
   * True only when the current activity's class name equals the class of the package's launch
   * intent component. False when there is no valid activity, no launch intent or no component.
   */
  public boolean isMainActivity() {
    Activity activity = mCurrentActivity;
    if (!isValid(activity)) return false;
    PackageManager pm = activity.getPackageManager();
    Intent intent = pm.getLaunchIntentForPackage(activity.getPackageName());
    if (intent == null) return false;
    ComponentName componentName = intent.getComponent();
    if (componentName != null) {
      return activity.getClass().getName().equals(componentName.getClassName());
    }
    return false;
  }

  public static boolean isForeground() {
    return mShowActivityCount > 0;
  }

  /**
   * Only the first call registers. Later calls are ignored, so Common can call this from both init
   * and onApplicationCreate without each event being delivered twice.
   */
  public void setApplication(Application application) {
    if (this.application != null) return;

    this.application = application;
    application.registerActivityLifecycleCallbacks(this);
    application.registerComponentCallbacks(this);
  }

  /**
   * Null and duplicate listeners are skipped, so each listener receives an event at most once.
   */
  public void registerLifecycleCallback(ActivityLifecycleCallback callback) {
    if (callback != null && !mCallbackList.contains(callback)) {
      mCallbackList.add(callback);
    }
  }

  public void unregisterLifecycleCallback(ActivityLifecycleCallback callback) {
    if (callback != null) {
      mCallbackList.remove(callback);
    }
  }

  @Override
  public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    String className = activity.getClass().getName();
    SDKLog.i(TAG, "onActivityCreated " + className);

    mCurrentActivity = activity;

    // Activities whose class names contain any of these three package prefixes get a transparent
    // status bar before listeners run.
    if (className.contains("com.zhuzi") || className.contains("com.mibelix") || className.contains("com.unity3d")) {
      activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityCreated(activity, savedInstanceState);
    }
  }

  @Override
  public void onActivityStarted(@NonNull Activity activity) {
    SDKLog.i(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
    mCurrentActivity = activity;

    mShowActivityCount++;
    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityStarted(activity);
    }
  }

  /**
   * This is not an ActivityLifecycleCallbacks method; it runs only when Common.onActivityRestarted
   * forwards it.
   */
  public void onActivityRestarted(@NonNull Activity activity) {
    SDKLog.i(TAG, "onActivityRestarted " + activity.getClass().getSimpleName());
    mCurrentActivity = activity;

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityRestarted(activity);
    }
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    SDKLog.i(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
    mCurrentActivity = activity;

    //保存一份自己应用里面的activity
    if (activity.getClass().getName().contains("com.zhuzi")
        || activity.getClass().getName().contains("com.mibelix")) {
      mOwnActivity = activity;
    }

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityResumed(activity);
    }
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {
    SDKLog.i(TAG, "onActivityPaused " + activity.getClass().getSimpleName());

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityPaused(activity);
    }
  }

  @Override
  public void onActivityStopped(@NonNull Activity activity) {
    SDKLog.i(TAG, "onActivityStopped " + activity.getClass().getSimpleName());

    // Pairs with the increment in onActivityStarted. isForeground turns false once every started
    // activity has stopped.
    mShowActivityCount--;
    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityStopped(activity);
    }
  }

  @Override
  public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    SDKLog.i(TAG, "onActivitySaveInstanceState " + activity.getClass().getSimpleName());

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivitySaveInstanceState(activity, outState);
    }
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    // Listeners are told of the destroy, but mCurrentActivity and mOwnActivity keep their
    // references.
    SDKLog.i(TAG, "onActivityDestroyed " + activity.getClass().getSimpleName());

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityDestroyed(activity);
    }
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    SDKLog.i(TAG, "onConfigurationChanged");

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onConfigurationChanged(newConfig);
    }
  }


  public void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onLowMemory() {
    SDKLog.i(TAG, "onLowMemory");

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onLowMemory();
    }
  }

  protected void onNewIntent(@NonNull Activity activity, @NonNull Intent intent) {
    SDKLog.i(TAG, "onNewIntent " + activity.getClass().getSimpleName());

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onNewIntent(activity, intent);
    }
  }

  protected void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @NonNull Intent data) {
    SDKLog.i(TAG, "onActivityResult " + activity.getClass().getSimpleName());

    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /**
   * Every listener gets the event even after one has consumed it. The result is true if any
   * listener returned true.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    SDKLog.i(TAG, "onKeyDown");

    boolean consumed = false;
    for (ActivityLifecycleCallback callback : mCallbackList) {
      if (callback.onKeyDown(keyCode, event)) consumed = true;
    }

    return consumed;
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onWindowFocusChanged(hasFocus);
    }
  }

  public void onBackPressed() {
    for (ActivityLifecycleCallback callback : mCallbackList) {
      callback.onBackPressed();
    }
  }
}
