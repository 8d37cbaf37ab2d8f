/*
 * Static helpers that start the ThinkingAnalytics SDK from AppConfig values and read two
 * attribution-related flags from AppConfig and SPHelper storage.
 */
package com.welnevia.advert;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.selteto.common.AppConfig;
import com.selteto.common.helper.SPHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AdvertHelper {
    private static final String TAG = "AdvertHelper";

    public static ThinkingAnalyticsSDK initThinkingAnalytics(Context context, JSONObject superProperties) {
        // Stays null when no TA app ID is configured or the config or instance cannot be created,
        // so callers must handle null; if a later step throws, the instance is returned without
        // auto-tracking or super properties fully applied.
        ThinkingAnalyticsSDK ta = null;
        String taAppId = AppConfig.getInstance().getTaAppId();
        if (!TextUtils.isEmpty(taAppId)) {
            try {
                TDConfig config = TDConfig.getInstance(context, taAppId, AppConfig.getInstance().getTaServerUrl());
                if (AppConfig.getInstance().getIsDev()) {
                    // Only dev builds switch the SDK to DEBUG mode.
                    config.setMode(TDConfig.ModeEnum.DEBUG);
                }
                ta = ThinkingAnalyticsSDK.sharedInstance(config);
                List<ThinkingAnalyticsSDK.AutoTrackEventType> types = new ArrayList<>();
                types.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
                types.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
                types.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
                // From here on, install, start and end events are recorded automatically.
                ta.enableAutoTrack(types);
                ta.setSuperProperties(superProperties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ta;
    }

    /**
     * 是否使用API归因
     */
    public static boolean isApiAttribution() {
        return AppConfig.getInstance().isApiAttribution();
    }


    public static boolean isLoadConfig() {
        // Returns false until the is_load_config flag has been stored.
        return SPHelper.get("is_load_config", false);
    }

}
