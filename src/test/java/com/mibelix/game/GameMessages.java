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

    /** How long any wait of the tests may take before it fails; a wait only bounds a failure. */
    static final long WAIT_MS = 60_000;

    /** Runs the main looper (and any background work, for up to WAIT_MS) until the method arrives. */
    static UnityPlayer.Message await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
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
