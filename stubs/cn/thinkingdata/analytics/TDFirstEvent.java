/*
 * Stand-in for the ThinkingData analytics SDK's first-time event: an event the server keeps once
 * per check id, which is the device id of the sender.
 */
package cn.thinkingdata.analytics;

import org.json.JSONObject;

public class TDFirstEvent {
    final String eventName;
    final JSONObject properties;

    public TDFirstEvent(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }
}
