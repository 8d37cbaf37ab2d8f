package com.welnevia.utils;

import com.selteto.common.util.log.SDKLog;
import com.welnevia.ChannelInterface;

/**
 * Loads the channel adapter of the configured sdk_channel: com.welnevia.&lt;channel&gt;.ImplementChannel, named the
 * way WelneViaApplication names the channel's ImplementApplication.
 */
public class Helper {
    private static final String TAG = "Helper";

    public static ChannelInterface LoadAdapter(String sdkChannel) {
        String name = "com.welnevia." + sdkChannel + ".ImplementChannel";
        try {
            return (ChannelInterface) Class.forName(name).newInstance();
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
            SDKLog.e(TAG, "no channel adapter " + name + ": " + e);
            return null;
        }
    }
}
