/*
 * Every result method wraps one Callback call in a lambda and queues it on a main-looper Handler,
 * so results from any thread reach the program on the UI thread. The extend, notch and advert
 * listeners the hub hands out feed into that same queue. The registered callback is read only when
 * each queued result runs, not when it is queued. initSuccess is the only method that changes SDK
 * state before queuing its result.
 */
package com.welnevia;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.Common;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.log.SDKLog;
import com.welnevia.listener.AdvertListener;

import java.util.Map;

/**
 * The SDK's result hub. The channel adapter, the strategies and the cloud receiver report each result here; the
 * hub hands it on, on the main thread, to the {@link Callback} that the program registers (the game bridge).
 */
public class WelneVia {
    private static final String TAG = "WelneVia";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares this one hub.
     */
    private static final WelneVia INSTANCE = new WelneVia();

    /** What the program registers to receive the SDK's results. */
    public interface Callback {
        void onInitSuccess();

        void onInitFail(int code, String msg);

        void onAcceptAgreementComplete();

        void onAcceptAgreementFail(int code, String msg);

        void onLoginSuccess(UserInfo userInfo);

        void onLoginCancel();

        void onLoginFail(int code, String msg);

        void onLogoutSuccess();

        void onLogoutFail(int code, String msg);

        void onPaySuccess(String orderId, String cpOrderId, String extra);

        void onPayCancel(String cpOrderId);

        void onPayFail(String cpOrderId, int code, String msg);

        void onExitSuccess();

        void onExitFail(int code, String msg);

        void onExtendSuccess(String modName, String infoJson);

        void onExtendFail(String modName, String msg);

        void onNotchSuccess(boolean hasNotch, int top, int bottom, int left, int right);

        void onNotchFail(String msg, String data);

        void onNotificationClick(String notifyId, Map data);

        void onPushToken(String token);

        void onAdvertData(String key, String json);

        void onStorage(String key, String value);

        /** The outcome of a call with no result of its own (language, float ball, a function the channel lacks). */
        void onFunctionResult(String function, int code, String msg);
    }

    public interface ExtendListener {
        void onSuccess(String modName, String infoJson);

        void onFailed(String modName, String msg);
    }

    public interface NotchListener {
        void onSuccess(boolean hasNotch, int top, int bottom, int left, int right);

        void onFailed(String msg, String data);
    }

    /**
     * Bound to the main looper whatever thread builds the hub, so each delivery runs on the UI
     * thread even when the result comes from a network or SDK thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read only when a queued delivery runs, so a callback set or replaced after a result is
     * queued still receives it, and clearing it drops results already waiting in the queue.
     */
    private Callback callback;
    /**
     * Set on the first registration so later calls to registerActivityLifecycle add no second
     * lifecycle callback and no duplicate log lines.
     */
    private boolean lifecycleRegistered;

    /** Referrer and deep-link data from the advert SDKs, handed on to the program. */
    public final AdvertListener innerAdvertListener = (key, json) -> post(c -> c.onAdvertData(key, json));

    /**
     * Handed out by getExtendListener; the module name and info JSON pass through unchanged to
     * onExtendSuccess or onExtendFail on the main thread.
     */
    private final ExtendListener extendListener = new ExtendListener() {
        @Override
        public void onSuccess(String modName, String infoJson) {
            post(c -> c.onExtendSuccess(modName, infoJson));
        }

        @Override
        public void onFailed(String modName, String msg) {
            post(c -> c.onExtendFail(modName, msg));
        }
    };

    /**
     * Handed out by getNotchListener; the insets pass through unchanged, e.g. onSuccess(true, 80,
     * 0, 0, 0) reaches the program as onNotchSuccess(true, 80, 0, 0, 0) on the main thread.
     */
    private final NotchListener notchListener = new NotchListener() {
        @Override
        public void onSuccess(boolean hasNotch, int top, int bottom, int left, int right) {
            post(c -> c.onNotchSuccess(hasNotch, top, bottom, left, right));
        }

        @Override
        public void onFailed(String msg, String data) {
            post(c -> c.onNotchFail(msg, data));
        }
    };

    private WelneVia() {
    }

    public static WelneVia getInstance() {
        return INSTANCE;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Delivers on the main thread, always after the current task, so a result never arrives inside the call that
     * caused it; results that arrive with no callback registered are logged only.
     */
    private void post(java.util.function.Consumer<Callback> delivery) {
        // The lambda captures only the delivery; which callback receives it is decided inside this
        // runnable when it runs.
        Runnable run = () -> {
            Callback target = callback;
            if (target == null) {
                SDKLog.w(TAG, "result dropped: no callback registered");
                return;
            }
            delivery.accept(target);
        };
        mainHandler.post(run);
    }

    /**
     * Logs each host activity's resume and destroy, so the hub's log shows which activity results arrive for.
     */
    public void registerActivityLifecycle() {
        // Checked before registering, so a second call returns at once without touching the
        // lifecycle callbacks.
        if (lifecycleRegistered) return;
        lifecycleRegistered = true;
        Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivityResumed(Activity activity) {
                SDKLog.d(TAG, "resumed: " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                SDKLog.d(TAG, "destroyed: " + activity.getClass().getSimpleName());
            }
        });
    }

    public void initSuccess() {
        // The init flag is set right away, before the result is queued, so code running between
        // this call and the delivery already sees the SDK as initialised.
        Sdk.getInstance().setSdkInit(true);
        post(Callback::onInitSuccess);
    }

    public void initFail(int code, String msg) {
        post(c -> c.onInitFail(code, msg));
    }

    public void acceptAgreementComplete() {
        post(Callback::onAcceptAgreementComplete);
    }

    public void acceptAgreementFail(int code, String msg) {
        post(c -> c.onAcceptAgreementFail(code, msg));
    }

    public void loginComplete(UserInfo userInfo) {
        post(c -> c.onLoginSuccess(userInfo));
    }

    public void loginCancel() {
        post(Callback::onLoginCancel);
    }

    public void loginFail(int code, String msg) {
        post(c -> c.onLoginFail(code, msg));
    }

    public void logoutComplete() {
        post(Callback::onLogoutSuccess);
    }

    public void logoutFail(int code, String msg) {
        post(c -> c.onLogoutFail(code, msg));
    }

    /**
     * orderId, cpOrderId and extra go to onPaySuccess as given; the hub neither checks nor changes
     * them.
     */
    public void payComplete(String orderId, String cpOrderId, String extra) {
        post(c -> c.onPaySuccess(orderId, cpOrderId, extra));
    }

    public void payCancel(String cpOrderId) {
        post(c -> c.onPayCancel(cpOrderId));
    }

    public void payFail(String cpOrderId, int code, String msg) {
        post(c -> c.onPayFail(cpOrderId, code, msg));
    }

    public void exitSuccess() {
        post(Callback::onExitSuccess);
    }

    public void exitFail(int code, String msg) {
        post(c -> c.onExitFail(code, msg));
    }

    public ExtendListener getExtendListener() {
        return extendListener;
    }

    public NotchListener getNotchListener() {
        return notchListener;
    }

    /**
     * The data map is passed on as given, not copied, so a later change to it by the sender is
     * visible to the callback.
     */
    public void callbackNotificationClick(String notifyId, Map data) {
        post(c -> c.onNotificationClick(notifyId, data));
    }

    public void storageResult(String key, String value) {
        post(c -> c.onStorage(key, value));
    }

    /**
     * Gives calls without a result of their own a reply, e.g. a function the channel lacks,
     * reported with the code and message the caller chose.
     */
    public void functionResult(String function, int code, String msg) {
        post(c -> c.onFunctionResult(function, code, msg));
    }

    /**
     * A new push token is passed on as onPushToken on the main thread, like every other result.
     */
    public void updateFCMToken(String token) {
        post(c -> c.onPushToken(token));
    }
}
