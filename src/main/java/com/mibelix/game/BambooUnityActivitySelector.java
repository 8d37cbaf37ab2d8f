package com.mibelix.game;

import android.app.Activity;
import android.content.Intent;

import com.selteto.common.AppConfig;

/**
 * Centralized selection between the default Unity activity and the
 * optional FragmentActivity-based {@link MainFragmentActivity}.
 */
final class BambooUnityActivitySelector {
    /**
     * Static helpers only; not instantiable.
     */
    private BambooUnityActivitySelector() {}

    /**
     * Returns the main Unity host activity class based on {@link AppConfig#isUseUnityFragmentActivity()}.
     */
    static Class<?> getMainActivityClass() {
        // The config is read on every call, so a change applies to the next start.
        return AppConfig.getInstance().isUseUnityFragmentActivity()
                ? MainFragmentActivity.class
                : MainActivity.class;
    }

    /**
     * Starts the Unity main activity from the current host activity.
     */
    static void startMainActivity(Activity from) {
        from.startActivity(new Intent(from, getMainActivityClass()));
    }

    /**
     * Starts the Unity main activity and forwards the provided intent extras.
     */
    static void startMainActivity(Activity from, Intent extrasSource) {
        // The copy keeps the caller's intent unchanged, and setClass replaces its target. A null
        // source starts the activity with no extras.
        Intent intent;
        if (extrasSource == null) {
            intent = new Intent();
        } else {
            intent = new Intent(extrasSource);
        }
        intent.setClass(from, getMainActivityClass());
        from.startActivity(intent);
    }
}
