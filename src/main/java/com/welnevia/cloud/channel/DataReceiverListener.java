package com.welnevia.cloud.channel;

/**
 * Receives each message that arrives over a cloud game channel, as the JSON text the other side sent.
 */
public interface DataReceiverListener {
    void onReceive(String json);
}
