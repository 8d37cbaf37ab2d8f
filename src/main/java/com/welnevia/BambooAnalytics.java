package com.welnevia;

import android.app.Activity;
import android.text.TextUtils;

import com.selteto.common.AppConfig;
import com.selteto.common.util.log.SDKLog;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.cloud.CloudSender;
import com.welnevia.model.BBPresetProperties;
import com.welnevia.net.HttpClient;

import org.json.JSONObject;

/**
 * The SDK's analytics entry. It creates and owns the advert pipeline (com.welnevia.advert.Advert),
 * loaded by name so that a build without the advert module still runs, and hands every analytics
 * call to it. EventUtil reaches get() and taEvent(String, JSONObject) by reflection. On a cloud service package
 * the analytics run on the player's device: once the cloud channel is up, the calls go there through the
 * CloudSender instead.
 */
public class BambooAnalytics {
    private static final String TAG = "BambooAnalytics";
    private static final String ADVERT_CLASS = "com.welnevia.advert.Advert";

    private static volatile BambooAnalytics instance;

    /**
     * Null when the advert pipeline could not be created; every call then does nothing.
     */
    private final AdvertInterface advertAdapter;

    private BambooAnalytics() {
        advertAdapter = createAdvert();
    }

    public static BambooAnalytics get() {
        if (instance == null) {
            synchronized (BambooAnalytics.class) {
                if (instance == null) {
                    instance = new BambooAnalytics();
                }
            }
        }
        return instance;
    }

    private static AdvertInterface createAdvert() {
        try {
            return Class.forName(ADVERT_CLASS).asSubclass(AdvertInterface.class).newInstance();
        } catch (Throwable e) {
            // A missing class, or one whose own SDKs are missing, leaves the pipeline out.
            SDKLog.w(TAG, "advert pipeline not available: " + e);
            return null;
        }
    }

    /**
     * The cloud sender on a cloud service package whose channel is up; null otherwise.
     */
    private static CloudSender cloud() {
        return CloudGameManager.isCloudServicePackage() ? CloudGameManager.getCloudSender() : null;
    }

    public AdvertInterface getAdvertAdapter() {
        return advertAdapter;
    }

    /**
     * Super properties go with every later event.
     */
    public void setBBSuperProperties(JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.setBBSuperProperties(properties);
        else if (advertAdapter != null) advertAdapter.setSuperProperties(properties);
    }

    public void taEvent(String eventName, JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taEvent(eventName, properties);
        else if (advertAdapter != null) advertAdapter.taEvent(eventName, properties);
    }

    public void taUserSetOnce(JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserSetOnce(properties);
        else if (advertAdapter != null) advertAdapter.taUserSetOnce(properties);
    }

    public void taUserSet(JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserSet(properties);
        else if (advertAdapter != null) advertAdapter.taUserSet(properties);
    }

    public void taUserAdd(JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserAdd(properties);
        else if (advertAdapter != null) advertAdapter.taUserAdd(properties);
    }

    public void taUserUnset(String... fields) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserUnSet(fields);
        else if (advertAdapter != null) advertAdapter.taUserUnSet(fields);
    }

    public void taUserDelete() {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserDelete();
        else if (advertAdapter != null) advertAdapter.taUserDelete();
    }

    public void taUserAppend(JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserAppend(properties);
        else if (advertAdapter != null) advertAdapter.taUserAppend(properties);
    }

    public void taUserUniqAppend(JSONObject properties) {
        CloudSender cloud = cloud();
        if (cloud != null) cloud.taUserUniqAppend(properties);
        else if (advertAdapter != null) advertAdapter.taUserUniqAppend(properties);
    }

    /**
     * The next event of this name carries the time since this call.
     */
    public void timeEvent(String eventName) {
        if (advertAdapter != null) advertAdapter.timeEvent(eventName);
    }

    /**
     * The device and app preset properties as JSON, with the configured app id and source
     * channel. Without the pipeline, or before analytics start, the fields keep their defaults.
     */
    public String getBBPresetProperties() {
        BBPresetProperties properties = advertAdapter != null ? advertAdapter.getBBPresetProperties() : null;
        if (properties == null) properties = new BBPresetProperties();
        properties.app_id = AppConfig.getInstance().getAppId();
        properties.source_channel = AppConfig.getInstance().getSourceChannel();
        return properties.jsonString();
    }

    /**
     * logs is a JSON array of {log_level, log_message}; each is posted to the configured log_url
     * together with the preset properties. Nothing is sent when no log_url is configured or the
     * logs are not that array.
     */
    public void logMulti(Activity activity, String logs) {
        String url = AppConfig.getInstance().getLogUrl();
        if (TextUtils.isEmpty(url)) {
            SDKLog.w(TAG, "logMulti: no log_url configured");
            return;
        }
        try {
            HttpClient.logMulti(url, logs, new JSONObject(getBBPresetProperties()));
        } catch (Exception e) {
            SDKLog.e(TAG, "logMulti: bad logs " + logs, e);
        }
    }
}
