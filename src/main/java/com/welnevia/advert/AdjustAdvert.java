/*
 * Bridges the app's analytics events to the Adjust SDK. applicationCreate loads an
 * event-name-to-token table from the adjust_event.json asset, configures and starts Adjust with
 * logging listeners, and registers activity hooks that forward resume and pause to Adjust and
 * report any launch deep link to the AdvertListener. taEvent looks event names up in that table,
 * so events reach Adjust only after applicationCreate has filled it. setSuperProperties and
 * taLogin attach session callback parameters, and a distinct_id set before applicationCreate is
 * also attached during startup.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.welnevia.listener.AdvertListener;
import com.selteto.common.ActivityLifecycleCallback;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.util.log.SDKLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustAdvert extends DefaultAdvertInterface {
    private static final String TAG = "AdjustAdvert";
    // 【key】bamboo的事件名称
    // 【value】adjust的tokan值
    HashMap<String, String> eventNameMap = new HashMap<>();
    /**
     * Holds the last distinct_id from setSuperProperties and is empty until then; it is read only
     * in applicationCreate, so it affects startup only when it was set beforehand.
     */
    private String taDistinctId = "";

    @Override
    public void applicationCreate(Context context, final AdvertListener advertListener) {
        // 读取Adjust的事件
        try {
            // If the asset is missing, open throws IOException and the map stays empty; startup
            // still continues, but taEvent then tracks nothing.
            InputStream input = context.getAssets().open("adjust_event.json");
            try (
                    InputStreamReader inputReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inputReader)) {
                // Lines are joined without separators, which is harmless for JSON because line
                // breaks there are only whitespace.
                StringBuilder json = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null)
                        break;
                    json.append(line);
                }
                JSONObject jsonObject = new JSONObject(json.toString());
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Each top-level key becomes an event name and its value the Adjust token; a
                    // JSONException here stops the loop and keeps the entries already put.
                    eventNameMap.put(key, jsonObject.getString(key));
                }
            }
            if (input != null) {
                input.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        String adjustToken = AppConfig.getInstance().getAdjustToken();
        // Debug logging selects the sandbox environment and anything else selects production,
        // while the log level below is VERBOSE in both cases.
        String environment = AppConfig.getInstance().isLogDebug() ? AdjustConfig.ENVIRONMENT_SANDBOX : AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(context, adjustToken, environment);
        config.setLogLevel(LogLevel.VERBOSE);
        config.setNeedsCost(true);
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri uri) {
                SDKLog.i(TAG, "launchReceivedDeeplink: " + uri);
                if (Adjust.getAttribution() != null) {
                    SDKLog.i(TAG, "launchReceivedDeeplink AdjustAttribution: " + Adjust.getAttribution().toString());
                }
                // Returning true lets Adjust launch the deferred deep link it received; this
                // listener itself only logs it.
                return true;
            }
        });
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                SDKLog.i(TAG, "onAttributionChanged: " + adjustAttribution);
            }
        });
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                SDKLog.i(TAG, "onFinishedEventTrackingSucceeded: " + adjustEventSuccess);
            }
        });
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                SDKLog.i(TAG, "onFinishedEventTrackingFailed: " + adjustEventFailure);
            }
        });
        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {
                SDKLog.i(TAG, "onFinishedSessionTrackingSucceeded: " + adjustSessionSuccess);
            }
        });
        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {
                SDKLog.i(TAG, "onFinishedSessionTrackingFailed: " + adjustSessionFailure);
            }
        });
        // Only a distinct_id from a setSuperProperties call made earlier can be attached here, and
        // it is added before Adjust.onCreate so it is in place when Adjust starts.
        if (!taDistinctId.equals("")) {
            Adjust.addSessionCallbackParameter("ta_distinct_id", taDistinctId);
        }
        Adjust.onCreate(config);

        // Adjust's session tracking relies on the onResume and onPause calls forwarded by these
        // hooks, and each created activity is also checked for a launch URI.
        Common.get().registerLifecycleCallback(new ActivityLifecycleCallback() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Uri data = activity.getIntent().getData();
                SDKLog.i(TAG, "onActivityCreated: " + data);
                if (data != null) {
                    try {
                        JSONObject deepLinkInfo = new JSONObject();
                        deepLinkInfo.put("status", 1);
                        deepLinkInfo.put("deepLinkData", data.toString());

                        JSONObject eventData = new JSONObject();
                        eventData.put("sdk_source", "adjust");
                        eventData.put("deepLink", deepLinkInfo);

                        advertListener.onComplete("DeepLink", eventData.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Called whether or not data is null, for every created activity.
                Adjust.appWillOpenUrl(data, activity.getApplicationContext());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                SDKLog.i(TAG, "onActivityResumed");
                Adjust.onResume();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                SDKLog.i(TAG, "onActivityPaused");
                Adjust.onPause();
            }
        });
    }

    @Override
    public void setSuperProperties(JSONObject properties) {
        // A null argument is ignored without touching any stored value.
        if (properties == null) {
            return;
        }
        try {
            // The three keys are checked independently, but a JSONException on one skips every key
            // checked after it.
            if (properties.has("distinct_id")) {
                // Only stored; it reaches Adjust through applicationCreate, not from this method.
                taDistinctId = properties.getString("distinct_id");
                SDKLog.d("adjust", "adjust init taDistinctId" + taDistinctId);
            }
            if (properties.has("ta_distinct_id")) {
                // This local variable is not the field, so the stored taDistinctId is left
                // unchanged.
                String sessionTaDistinctId = properties.getString("ta_distinct_id");
                // Takes effect for Adjust requests sent after this call.
                Adjust.addSessionCallbackParameter("ta_distinct_id", sessionTaDistinctId);
                SDKLog.d("adjust", "adjust ta_distinct_id" + sessionTaDistinctId);
            }
            if (properties.has("ta_account_id")) {
                String taAccountId = properties.getString("ta_account_id");
                Adjust.addSessionCallbackParameter("ta_account_id", taAccountId);
                SDKLog.d("adjust", "adjust ta_account_id" + taAccountId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taLogin(String accountId) {
        // Sets the same ta_account_id session parameter that setSuperProperties sets.
        Adjust.addSessionCallbackParameter("ta_account_id", accountId);
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        // Names without a mapping, which is every name when the asset failed to load, are dropped
        // without tracking.
        String eventToken = eventNameMap.get(eventName);
        if (eventToken != null) {
            AdjustEvent adjustEvent = new AdjustEvent(eventToken);
            // Matching is by substring, so any event name containing bamboo_pay_success, such as
            // bamboo_pay_success_first, gets revenue.
            if (eventName.contains("bamboo_pay_success")) {
                try {
                    // money is in minor units, so 499 becomes 4.99 in the given currency; if
                    // properties is null or a key is missing, the exception is caught and the
                    // event is still tracked without revenue.
                    adjustEvent.setRevenue(properties.getInt("money") / 100.00, properties.getString("currency"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Adjust.trackEvent(adjustEvent);
        }
    }
}
