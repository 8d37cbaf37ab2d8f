/*
 * Stand-in for the cloud-game micro SDK's data channel (com.tencent.wdminisdk.WDDataChannel), which no registry
 * serves. It is an in-process loopback: each message sent is delivered, on the sending thread, to every callback
 * registered in this process. It opens no connection and no socket: the test environment address and port that
 * setTestEnv / setTestServerEnv are given are only logged, never contacted.
 */
package com.tencent.wdminisdk;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public final class WDDataChannel {
    private static final String TAG = "WDDataChannel";
    private static final WDDataChannel INSTANCE = new WDDataChannel();

    public interface DataChannelCallback {
        void onReceiveMsg(String msg);
    }

    private final CopyOnWriteArrayList<DataChannelCallback> callbacks = new CopyOnWriteArrayList<>();

    private WDDataChannel() {
    }

    /** The loopback never connects to the given address; it is only logged. */
    public static void setTestEnv(String host, int port) {
        Log.i(TAG, "test env " + host + ":" + port + " ignored; loopback, no connection made");
    }

    /** The loopback opens no port; the given one is only logged. */
    public static void setTestServerEnv(int port) {
        Log.i(TAG, "test server port " + port + " ignored; loopback, no port opened");
    }

    public static WDDataChannel get() {
        return INSTANCE;
    }

    public void register(DataChannelCallback callback) {
        if (callback != null) callbacks.addIfAbsent(callback);
    }

    public void unregister(DataChannelCallback callback) {
        callbacks.remove(callback);
    }

    /** The loopback runs on this machine, never inside the vendor's cloud. */
    public boolean isCloudEnv() {
        return false;
    }

    /** Delivers msg to every registered callback; with none registered the message is dropped. */
    public void sendMessage(String msg) {
        if (callbacks.isEmpty()) {
            Log.w(TAG, "no callback registered; message dropped");
            return;
        }
        for (DataChannelCallback callback : callbacks) {
            callback.onReceiveMsg(msg);
        }
    }
}
