package com.mibelix.game;

import android.app.Activity;

import com.gamebackend.stub.BackendServer;
import com.welnevia.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helper: the Unity host as Android starts it, with the backend stand-in up and the consent screen passed. */
final class GameHost {
    private GameHost() {
    }

    /** Drives the lifecycle of the host that startAndAccept made last. */
    static ActivityController<MainActivity> controller;

    static MainActivity startAndAccept() throws InterruptedException {
        BackendServer.startForTests();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity host = controller.get();
        host.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess");
        accept(host);
        GameMessages.await("onAgreementSuccess");
        GameMessages.clear();
        return host;
    }

    /** Taps "accept" on the consent screen shown over the host. */
    static void accept(Activity host) throws InterruptedException {
        GameMessages.idle();
        host.findViewById(R.id.bamboo_core_sdk_agreement_accept).performClick();
    }
}
