/*
 * Stand-in for the cloud-game micro SDK's data channel (com.tencent.wdminisdk.WDDataChannel), which no registry
 * serves. It joins the two ends of a cloud game, each an app process, over a TCP connection on this machine
 * (com.cloudchannel.stub.LinePeer): the player's device (the micro package) listens with setTestServerEnv(port);
 * the game in the cloud (the service package) connects with setTestEnv(host, port). The host that the code names is
 * never contacted: the peer's host is the system property wdminisdk.peer.host (default 127.0.0.1). What the peer
 * sends goes to the callbacks registered in this process; what this process sends never comes back to it.
 */
package com.tencent.wdminisdk;

import android.util.Log;

import com.cloudchannel.stub.LinePeer;

import java.util.concurrent.CopyOnWriteArrayList;

public final class WDDataChannel {
    private static final String TAG = "WDDataChannel";
    private static final String PEER_HOST_PROPERTY = "wdminisdk.peer.host";
    private static final WDDataChannel INSTANCE = new WDDataChannel();

    public interface DataChannelCallback {
        void onReceiveMsg(String msg);
    }

    private final CopyOnWriteArrayList<DataChannelCallback> callbacks = new CopyOnWriteArrayList<>();
    private final LinePeer peer = new LinePeer(TAG, this::deliver);

    private WDDataChannel() {
    }

    /** Connects to the peer at the given port on the host that PEER_HOST_PROPERTY names; host is only logged. */
    public static void setTestEnv(String host, int port) {
        String peerHost = System.getProperty(PEER_HOST_PROPERTY, "127.0.0.1");
        Log.i(TAG, "test env " + host + " not contacted; the peer is " + peerHost + ":" + port);
        INSTANCE.peer.connect(peerHost, port);
    }

    /** Listens for the peer on 127.0.0.1:port. */
    public static void setTestServerEnv(int port) {
        INSTANCE.peer.listen(port);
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

    /** Both ends run on this machine, never inside the vendor's cloud. */
    public boolean isCloudEnv() {
        return false;
    }

    /** Sends msg to the peer as one line; with no peer connected it is dropped with a log line. */
    public void sendMessage(String msg) {
        peer.send(msg);
    }

    private void deliver(String msg) {
        if (callbacks.isEmpty()) {
            Log.w(TAG, "no callback registered; message dropped: " + msg);
            return;
        }
        for (DataChannelCallback callback : callbacks) {
            callback.onReceiveMsg(msg);
        }
    }
}
