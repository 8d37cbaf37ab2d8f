package com.welnevia.advert;

import android.app.Activity;

import com.selteto.common.helper.JSONHelper;

/**
 * A channel's attribution reporter. Advert creates one for the configured ad channel (by class
 * name, or ApiAttribution directly) and drives it through these calls.
 */
public interface BambooAttribution {

    /**
     * Reports the device activation to the channel. Advert passes AppConfig.isLogDebug() as the
     * flag.
     *
     * @return the state of the report, sent to analytics as "stated"
     */
    String sendActive(Activity activity, boolean isLogDebug);

    /**
     * Initialises the channel's attribution.
     *
     * @return the package ad position the channel reports
     */
    String initChannel(Activity activity);

    /**
     * Reports an attribution event (for example "PURCHASE", with cp_order_id and money).
     */
    void sendEvent(String action, JSONHelper jsonHelper);
}
