/*
 * Static helpers for an activity's window and thread: they hide the status and navigation bars
 * with sticky immersive flags, report the current screen orientation as an ActivityInfo constant,
 * and check whether the caller runs on the main looper. Each method reads platform state on every
 * call and keeps none of its own.
 */
package com.selteto.common.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.Window;

/**
 * 系统界面与线程相关
 *
 */
public class SystemHelper {

    /**
     * 隐藏状态栏和导航栏（沉浸式，从边缘滑动时临时显示）
     */
    public static void hideSystemUI(Window window) {
        // A null window is ignored.
        if (window == null) {
            return;
        }
        // Replaces the decor view's whole system UI visibility value, as the full-screen dialogs
        // in this SDK do.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * 获取当前屏幕方向，返回 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 或
     * SCREEN_ORIENTATION_PORTRAIT；无法判断时返回 SCREEN_ORIENTATION_UNSPECIFIED。
     * 反向横屏也按横屏返回。
     */
    public static int getScreenOrientation(Activity activity) {
        // A null activity gets the same answer as an orientation that cannot be determined.
        if (activity == null) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        // The current configuration reflects the real orientation, not the requested one.
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        // Undefined orientation: compare the window's sides.
        View decorView = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
        // Sizes are 0 before the first layout. Because the comparison is strict, a square window
        // (e.g. 1080x1080) counts as portrait.
        if (decorView != null && decorView.getWidth() > 0 && decorView.getHeight() > 0) {
            return decorView.getWidth() > decorView.getHeight()
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    /**
     * 当前是否主线程
     */
    public static boolean isMainThread() {
        // A thread without a looper gets null from myLooper, which never equals the main looper,
        // so the answer is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
