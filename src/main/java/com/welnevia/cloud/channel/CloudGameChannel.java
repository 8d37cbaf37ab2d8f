package com.welnevia.cloud.channel;

import android.app.Activity;

/**
 * A two-way message pipe between the client (local) side and the cloud side of a cloud game.
 */
public interface CloudGameChannel {
    /**
     * Connects the channel; CloudGameManager.init calls it before building the sender and receiver.
     */
    void onInit(Activity activity);

    /**
     * Sends one JSON message to the other side; false when it could not be sent.
     */
    boolean onSend(String json);

    /**
     * Sets the listener that gets every incoming message.
     */
    void onReceive(DataReceiverListener listener);

    boolean isCloudFullPackage();

    /**
     * Stops delivery to this process; called by CloudGameManager.exit.
     */
    void unregister();
}
