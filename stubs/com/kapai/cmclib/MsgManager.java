/*
 * Stand-in for the cloud-phone message library's manager (com.kapai.cmclib.MsgManager), which no registry serves.
 * It joins the two ends of a cloud game, each an app process, over a TCP connection on this machine
 * (com.cloudchannel.stub.LinePeer) on the port that the system property cmclib.port names (default 8084): the end
 * that inits first listens there, the other connects. Each message goes to the peer in the frame the receiving side
 * reads ({"d": message}) and never comes back to its sender; the callback hears when the peer connects and leaves.
 */
package com.kapai.cmclib;

import android.app.Application;
import android.os.RemoteException;
import android.util.Log;

import com.cloudchannel.stub.LinePeer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MsgManager {
    private static final String TAG = "MsgManager";
    private static final String PORT_PROPERTY = "cmclib.port";
    private static final int DEFAULT_PORT = 8084;
    private static final MsgManager INSTANCE = new MsgManager();

    public interface ICallback {
        void onConnected();

        void onDisconnected();

        void onMessageReceived(String msg);
    }

    private Application application;
    private volatile ICallback callback;
    private final LinePeer peer = new LinePeer(TAG, new LinePeer.Listener() {
        @Override
        public void onConnected() {
            ICallback target = callback;
            if (target != null) target.onConnected();
        }

        @Override
        public void onLine(String line) {
            ICallback target = callback;
            if (target == null) {
                Log.w(TAG, "no callback set; message dropped: " + line);
                return;
            }
            target.onMessageReceived(line);
        }

        @Override
        public void onDisconnected() {
            ICallback target = callback;
            if (target != null) target.onDisconnected();
        }
    });

    private MsgManager() {
    }

    public static MsgManager getInstance() {
        return INSTANCE;
    }

    /** Links this end with the peer on the configured port. */
    public void init(Application application) {
        this.application = application;
        peer.listenOrConnect(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
    }

    /** A callback set while the peer is connected is told so at once. */
    public void setCallback(ICallback callback) {
        this.callback = callback;
        if (callback != null && peer.isConnected()) callback.onConnected();
    }

    /** Both ends run on this machine, never on the vendor's cloud phone. */
    public boolean isCloudPhone(Application application) {
        return false;
    }

    /**
     * Sends msg to the peer as {"d": msg}; false when init has not run or no peer is connected.
     */
    public boolean sendMsg(String msg) throws RemoteException {
        if (application == null) {
            Log.w(TAG, "not initialised; message not sent");
            return false;
        }
        String framed;
        try {
            framed = new JSONObject().put("d", msg).toString();
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        return peer.send(framed);
    }
}
