package com.welnevia.listener;

/**
 * Attribution data from the advert SDKs; the key names the kind ("Referrer", "DeepLink", "AppOpenAttribution").
 */
public interface AdvertListener {
    void onComplete(String key, String json);
}
