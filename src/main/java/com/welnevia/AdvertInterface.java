package com.welnevia;

import android.app.Activity;
import android.content.Context;

import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

/**
 * An analytics and attribution pipeline: the advert hub and each tracker under it receive the
 * application's start-up, the agreement, and every analytics call.
 */
public interface AdvertInterface {
    /**
     * From Application.attachBaseContext, before every other call.
     */
    void attachBaseContext(Context base);

    /**
     * From Application.onCreate; attribution and deep-link data go to the listener.
     */
    void applicationCreate(Context context, AdvertListener advertListener);

    void init(Context context, WelneViaListener<Void> listener);

    /**
     * After the user accepts the privacy agreement; analytics start here.
     */
    void acceptAgreement(Activity activity, WelneViaListener<Void> listener);

    void initAttribution(Activity activity);

    void activeAttribution(Activity activity);

    void setFCMNotificationListener(FCMNotificationListener listener);

    /**
     * A JSON command {"action": ..., "data": ...}; the answer, if the action has one.
     */
    String invokeFunction(String param);

    void setSuperProperties(JSONObject properties);

    void unsetSuperProperty(String property);

    void taEvent(String eventName, JSONObject properties);

    void timeEvent(String eventName);

    void taLogin(String accountId);

    void taLogout();

    void taUserSet(JSONObject properties);

    void taUserSetOnce(JSONObject properties);

    void taUserAdd(JSONObject properties);

    void taUserUnSet(String... fields);

    void taUserDelete();

    void taUserAppend(JSONObject properties);

    void taUserUniqAppend(JSONObject properties);

    void taDeviceSet(JSONObject properties);

    /**
     * Server time in epoch ms.
     */
    void taCalibrateTime(long timestamp);

    /**
     * Epoch ms as text, formatted as the analytics time.
     */
    String formatRegionTime(String time);

    BBPresetProperties getBBPresetProperties();
}
