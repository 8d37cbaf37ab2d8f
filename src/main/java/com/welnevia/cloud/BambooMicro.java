/*
 * Static entry points that log each call and forward it to the CloudGameManager singleton, so a
 * host app drives cloud-game messaging through one facade. The host calls init first. Channel
 * choice happens inside init, and a second init is ignored until exit, so setClientSendData must
 * come before init for the host's own transport to be used.
 */
package com.welnevia.cloud;

import android.app.Activity;

import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.InitListener;
import com.selteto.common.util.log.SDKLog;

public class BambooMicro {

    /**
     * Payment result callbacks. setPayListener stores them in the manager's public payListener
     * field for other code to invoke.
     */
    public interface PayListener {
        void onSuccess(String subChannel, String cp_data, String deviceId);

        void onCancel();

        void onFiled();
    }

    /**
     * Outgoing transport supplied by the host. Its boolean result becomes the onSend result of the
     * channel the manager wraps around it.
     */
    public interface SendData {
        boolean onSend(String json);
    }

    public static void init(Activity activity, InitListener listener) {
        SDKLog.i("BambooMicro", "init");
        CloudGameManager.get().init(activity, listener);
        // The package-type check reads AppConfig statically, so it does not rely on anything the
        // manager's init has set.
        if (!CloudGameManager.isCloudServicePackage()) {
            Sdk.getInstance().init(activity);
        }
    }

    public static void exit() {
        SDKLog.i("BambooMicro", "exit");
        CloudGameManager.get().exit();
    }

    public static void acceptAgreement(Activity activity, boolean initSDK, WelneViaListener<Void> listener) {
        SDKLog.i("BambooMicro", "acceptAgreement");
        CloudGameManager.get().acceptAgreement(activity, initSDK, listener);
    }

    public static void setClientSendData(SendData sendData) {
        SDKLog.i("BambooMicro", "setClientSendData");
        CloudGameManager.get().setSendData(sendData);
    }

    public static void setClientReceiveData(Activity activity, String json) {
        SDKLog.i("BambooMicro", "setClientReceiveData");
        CloudGameManager.get().setClientReceiveData(activity, json);
    }

    public static void setPayListener(PayListener listener) {
        SDKLog.i("BambooMicro", "setPayListener");
        CloudGameManager.get().setPayListener(listener);
    }

}
