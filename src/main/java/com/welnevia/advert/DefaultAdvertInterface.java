/*
 * Base implementation of AdvertInterface in which every method does nothing, so subclasses such as
 * AdjustAdvert override only the calls their SDK needs and inherit no-ops for the rest.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;

import com.welnevia.AdvertInterface;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.model.BBPresetProperties;

import org.json.JSONObject;

/**
 * Void methods ignore their arguments, including null, and the value-returning ones give fixed
 * results: an empty string or null.
 */
public class DefaultAdvertInterface implements AdvertInterface {
    @Override
    public void init(Context context, WelneViaListener<Void> initListener) {

    }

    @Override
    public void initAttribution(Activity activity) {

    }

    @Override
    public String invokeFunction(String methodName) {
        // Returns an empty string whatever methodName is.
        return "";
    }

    @Override
    public void setSuperProperties(JSONObject properties) {

    }

    @Override
    public void taUserSet(JSONObject properties) {

    }

    @Override
    public void taUserUniqAppend(JSONObject properties) {

    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {

    }

    @Override
    public void timeEvent(String eventName) {

    }

    @Override
    public void taLogin(String accountId) {

    }

    @Override
    public void taLogout() {

    }

    @Override
    public void taUserAppend(JSONObject properties) {

    }

    @Override
    public void taUserDelete() {

    }

    @Override
    public void taUserUnSet(String... args) {

    }

    @Override
    public void unsetSuperProperty(String propertyKey) {

    }

    @Override
    public void taUserAdd(JSONObject properties) {

    }

    @Override
    public void taUserSetOnce(JSONObject properties) {

    }

    @Override
    public void taDeviceSet(JSONObject properties) {

    }

    @Override
    public void taCalibrateTime(long timestamp) {

    }

    @Override
    public String formatRegionTime(String time) {
        // Returns an empty string for any input instead of a formatted time.
        return "";
    }

    @Override
    public BBPresetProperties getBBPresetProperties() {
        // Returns null, so callers must check the result before use.
        return null;
    }

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {

    }

    @Override
    public void activeAttribution(Activity activity) {

    }

    @Override
    public void applicationCreate(Context context, AdvertListener advertListener) {

    }

    @Override
    public void attachBaseContext(Context base) {

    }

    @Override
    public void setFCMNotificationListener(FCMNotificationListener listener) {

    }
}
