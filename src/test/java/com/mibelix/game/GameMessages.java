package com.mibelix.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the messages the game received through UnitySendMessage, read after the main looper idles. */
final class GameMessages {
    private GameMessages() {
    }

    static void clear() {
        UnityPlayer.sentMessages.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and any background work for up to the timeout) until the method arrives. */
    static UnityPlayer.Message await(String method, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (UnityPlayer.Message m : new ArrayList<>(UnityPlayer.sentMessages)) {
                if (m.method.equals(method)) return m;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("game got no " + method + "; got " + methods());
            }
            Thread.sleep(20);
        }
    }

    static List<String> methods() {
        List<String> names = new ArrayList<>();
        for (UnityPlayer.Message m : new ArrayList<>(UnityPlayer.sentMessages)) names.add(m.method);
        return names;
    }
}
