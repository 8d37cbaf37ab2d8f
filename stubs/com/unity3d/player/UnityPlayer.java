package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer, from the Unity
 * Android export), which no Maven registry serves. No game runs in it: it is an empty, focusable
 * View that takes the host activity's lifecycle and input calls, and {@link #UnitySendMessage}
 * records and logs each message the Android side sends to the game so that tests can read them.
 */
public class UnityPlayer extends FrameLayout {

    private static final String TAG = "Unity";

    /**
     * The activity hosting the most recently created player; cleared when that player is destroyed.
     */
    public static volatile Activity currentActivity;

    /**
     * Every message sent through {@link #UnitySendMessage}, oldest first. Tests read and clear it.
     */
    public static final List<Message> sentMessages = new CopyOnWriteArrayList<>();

    /**
     * One message to the game: the receiving game object, the method called on it, and its
     * argument.
     */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String payload;

        Message(String gameObject, String method, String payload) {
            this.gameObject = gameObject;
            this.method = method;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + payload + ")";
        }
    }

    private boolean paused = true;
    private boolean destroyed;

    /**
     * @param lifecycleEvents told when the game unloads or quits; with no game running in the
     *                        stand-in, neither happens.
     */
    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setFocusable(true);
        setFocusableInTouchMode(true);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            currentActivity = activity;
            // The host passes the player's command line in the "unity" extra.
            Intent intent = activity.getIntent();
            String cmdLine = intent != null ? intent.getStringExtra("unity") : null;
            Log.d(TAG, "UnityPlayer created, command line: " + cmdLine);
        } else {
            Log.d(TAG, "UnityPlayer created");
        }
    }

    /**
     * Sends a message to a method of a game object. The stand-in has no game, so the message is
     * recorded in {@link #sentMessages} and logged.
     */
    public static void UnitySendMessage(String gameObject, String method, String payload) {
        Message message = new Message(gameObject, method, payload);
        sentMessages.add(message);
        Log.i(TAG, "UnitySendMessage " + message);
    }

    public void newIntent(Intent intent) {
        Log.d(TAG, "newIntent: " + intent);
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        paused = true;
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
        Log.d(TAG, "destroy");
    }

    public void pause() {
        if (destroyed || paused) {
            return;
        }
        paused = true;
        Log.d(TAG, "pause");
    }

    public void resume() {
        if (destroyed || !paused) {
            return;
        }
        paused = false;
        Log.d(TAG, "resume");
    }

    public void lowMemory() {
        Log.d(TAG, "lowMemory");
    }

    public void configurationChanged(Configuration newConfig) {
        Log.d(TAG, "configurationChanged: " + newConfig);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged: " + hasFocus);
        if (hasFocus && !destroyed) {
            requestFocus();
        }
    }

    /**
     * Delivers a key event to the player's view tree; returns whether it was consumed.
     */
    public boolean injectEvent(KeyEvent event) {
        if (destroyed || event == null) {
            return false;
        }
        return dispatchKeyEvent(event);
    }

    /**
     * Delivers a touch or other motion event to the player's view tree; returns whether it was
     * consumed.
     */
    public boolean injectEvent(MotionEvent event) {
        if (destroyed || event == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                return dispatchTouchEvent(event);
            default:
                return dispatchGenericMotionEvent(event);
        }
    }
}
