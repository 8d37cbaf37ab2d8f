/*
 * Carries JSON text over WDDataChannel. onInit selects a test environment, then queues
 * registration of a message callback as a BambooTask. Received messages are posted to the
 * activity's UI thread and handed to the listener given to onReceive. A lock on the class object
 * guards the channel reference, the callback and mUnregistered, so unregister and the queued
 * registration cannot interleave. Sending goes straight to the library's shared instance.
 */
package com.welnevia.cloud.channel;

import android.app.Activity;

import com.welnevia.cloud.CloudGameManager;
import com.tencent.wdminisdk.WDDataChannel;
import com.selteto.common.BambooTask;
import com.selteto.common.util.log.SDKLog;

public class TencentCloudChannel implements CloudGameChannel {
    private static final String TAG = "TencentCloudChannel";

    private WDDataChannel mWDDataChannel;
    private WDDataChannel.DataChannelCallback dataChannelCallback;
    private DataReceiverListener mDataReceiverListener;
    /**
     * Set by unregister and cleared by onInit. The queued registration task reads it under the
     * same lock.
     */
    private boolean mUnregistered;

    @Override
    public void onInit(final Activity activity) {
        // Cloud service packages set both a host and the port. Other packages set only the port.
        if (CloudGameManager.isCloudServicePackage()) {
            WDDataChannel.setTestEnv("10.17.36.22", 8083);
        } else {
            WDDataChannel.setTestServerEnv(8083);
        }
        synchronized (TencentCloudChannel.class) {
            mWDDataChannel = WDDataChannel.get();
            // Clearing the flag lets a later onInit on this same object register again after an
            // unregister.
            mUnregistered = false;
        }
        // Registration runs as a BambooTask. No messages arrive until it runs, and unregister
        // before then stops it from registering.
        BambooTask.addATask(new Runnable() {
            @Override
            public void run() {
                synchronized (TencentCloudChannel.class) {
                if (mUnregistered) {
                    return;
                }
                SDKLog.e(TAG, "WDDataChannel register");
                dataChannelCallback = new WDDataChannel.DataChannelCallback() {
                    @Override
                    public void onReceiveMsg(final String msg) {
                        SDKLog.i(TAG, "onReceiveMsg: " + msg);
                        // Delivery moves to the UI thread. Exceptions thrown while delivering are
                        // printed and not propagated there.
                        activity.runOnUiThread(() -> {
                            try {
                                mDataReceiverListener.onReceive(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                };
                mWDDataChannel.register(dataChannelCallback);
                }
            }
        });
    }

    @Override
    public boolean isCloudFullPackage() {
        // Queries the library's shared instance rather than mWDDataChannel, so it works before
        // onInit.
        return WDDataChannel.get().isCloudEnv();
    }

    @Override
    public boolean onSend(String json) {
        // Returns false when sendMessage throws; the exception is printed.
        try {
            WDDataChannel.get().sendMessage(json);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(DataReceiverListener listener) {
        mDataReceiverListener = listener;
    }

    @Override
    public void unregister() {
        // When the task has not registered yet, it is marked so the task does not register.
        synchronized (TencentCloudChannel.class) {
            mUnregistered = true;
            // dataChannelCallback is not cleared afterwards, so a second call passes the same
            // callback to unregister again.
            if (dataChannelCallback != null && mWDDataChannel != null) {
                mWDDataChannel.unregister(dataChannelCallback);
            }
        }
    }
}
