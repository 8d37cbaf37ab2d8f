/*
 * Attribution variant that reports events through Network.sendApiAttributionEvent, while
 * activation and channel lookup just return empty strings.
 */
package com.welnevia.advert;

import android.app.Activity;

import com.selteto.common.helper.JSONHelper;

public class ApiAttribution implements BambooAttribution {


    @Override
    public String sendActive(Activity activity, boolean isLogDebug) {
        return "";
    }

    @Override
    public String initChannel(Activity activity) {
        return "";
    }

    @Override
    public void sendEvent(String action, JSONHelper jsonHelper) {
        if ("PURCHASE".equals(action)) {
            // Only purchases carry the order id and amount, and every other action sends empty
            // strings for both; the constant-first equals also accepts a null action.
            Network.sendApiAttributionEvent(action, jsonHelper.getString("cp_order_id"), jsonHelper.getString("money"));
        } else {
            Network.sendApiAttributionEvent(action, "", "");
        }
    }
}
