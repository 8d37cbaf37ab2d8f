/*
 * Stand-in for the cloud-phone message library's manager (com.kapai.cmclib.MsgManager), which no registry serves.
 * It is an in-process loopback: each message sent is delivered, on the sending thread, to the callback set in this
 * process, in the frame the receiving side reads ({"d": message}). It opens no connection; it is connected as soon
 * as a callback is set.
 */
package com.kapai.cmclib;

import android.app.Application;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MsgManager {
    private static final String TAG = "MsgManager";
    private static final MsgManager INSTANCE = new MsgManager();

    public interface ICallback {
        void onConnected();

        void onDisconnected();

        void onMessageReceived(String msg);
    }

    private Application application;
    private volatile ICallback callback;

    private MsgManager() {
    }

    public static MsgManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        this.application = application;
    }

    /** A new callback replaces the old one, which is told it is disconnected. */
    public void setCallback(ICallback callback) {
        ICallback old = this.callback;
        this.callback = callback;
        if (old != null && old != callback) old.onDisconnected();
        if (callback != null) callback.onConnected();
    }

    /** The loopback runs on this machine, never on the vendor's cloud phone. */
    public boolean isCloudPhone(Application application) {
        return false;
    }

    /**
     * Delivers msg to the callback as {"d": msg}; false when init has not run or no callback is set.
     */
    public boolean sendMsg(String msg) throws RemoteException {
        ICallback target = callback;
        if (application == null || target == null) {
            Log.w(TAG, "not connected; message not sent");
            return false;
        }
        String framed;
        try {
            framed = new JSONObject().put("d", msg).toString();
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        target.onMessageReceived(framed);
        return true;
    }
}
