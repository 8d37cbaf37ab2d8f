/*
 * Holds one shared Cronet engine, with HTTP/2 and QUIC enabled, and a single Timer. Each request
 * runs as a fresh CronetCall paired with a timeout task. createCronetEngine must run before
 * sendRequest, because sendRequest schedules on mTimer directly and CronetCall reads cronetEngine
 * from this singleton. If the engine was never built, the call reports 4001 and cancels its
 * timeout. Otherwise the result comes from the Cronet callback or from the 15-second timer,
 * whichever settles first.
 */
package com.selteto.common.net.cronet;

import android.content.Context;
import android.os.Build;

import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.log.SDKLog;

import java.util.Timer;
import java.util.TimerTask;

import org.chromium.net.CronetEngine;
import org.chromium.net.UrlRequest;

public class CronetBridge {

    private static CronetBridge instance;
    public CronetEngine cronetEngine;
    private static final Object lock = new Object();

    private static final String TAG = "BambooNetwork";
    private static int TIMEOUT = 15000;

    /**
     * Creates the singleton lazily. The second null check under the lock stops two threads that
     * both saw null from building two instances.
     */
    public static CronetBridge get() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CronetBridge();
                }
            }
        }
        return instance;
    }

    private static int[] CRONET_CODE = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    public Timer mTimer;

    /**
     * Returns without building when the context's runtime class name contains ContextImpl, when an
     * engine already exists, or when isEnableCronet is false. The timer is created before the
     * builder runs, so it exists even if building throws. In that case the exception is only
     * printed and cronetEngine stays null.
     */
    public void createCronetEngine(Context context) {
        if (context != null && !context.getClass().getName().contains("ContextImpl")) {
            if (cronetEngine == null && isEnableCronet()) {
                try {
                    if (mTimer == null) {
                        mTimer = new Timer();
                    }
                    cronetEngine = new CronetEngine.Builder(context)
                            .enableHttp2(true) // 启用HTTP/2
                            .enableQuic(true) // 启用QUIC协议
                            .build();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cronet is used only on API 26 (Android O) and above. It is turned off on devices whose board
     * name, lowercased, contains the excluded vendor string.
     */
    public static boolean isEnableCronet() {
        boolean enableCronet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (enableCronet) {
            String currentBoard = DeviceHelper.getBoard();
            if (currentBoard.toLowerCase().contains("huawei")) {
                enableCronet = false;
            }
        }
        return enableCronet;
    }

    public void sendRequest(HttpBuilder.Builder builder) {
        CronetCall cronetCall = new CronetCall();
        RequestTimeoutTask task = new RequestTimeoutTask(cronetCall, builder);
        // Scheduled before call runs, so that call can cancel it when the engine is missing. The
        // Cronet callbacks can also cancel it when a result arrives first.
        mTimer.schedule(task, TIMEOUT);
        cronetCall.call(builder, task);
    }

    /**
     * Fires 15 seconds after sendRequest unless it was cancelled. It cancels the Cronet request if
     * one was built, then reports 4004 to the callback. The catch keeps a throwing callback from
     * ending the shared Timer thread, which would stop every later timeout.
     */
    static class RequestTimeoutTask extends TimerTask {
        private final CronetCall cronetCall;
        HttpBuilder.Builder builder;

        RequestTimeoutTask(CronetCall cronetCall, HttpBuilder.Builder builder) {
            this.cronetCall = cronetCall;
            this.builder = builder;
        }

        @Override
        public void run() {
            try {
                UrlRequest urlRequest = cronetCall.getUrlRequest();
                if (urlRequest != null) {
                    SDKLog.w(TAG, "timeout " + builder.getUrl());
                    urlRequest.cancel();
                }
                HttpCallback cb = builder.getCallback();
                if (cb != null) {
                    cb.onFail(4004, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
