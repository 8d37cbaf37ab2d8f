/*
 * AppsFlyer binding for the advertising layer. applicationCreate keeps the application context and
 * initializes the AppsFlyer singleton with the AppConfig dev key. It registers conversion,
 * attribution and deep-link listeners, the last two of which report to the AdvertListener, then
 * starts tracking. If the key is empty no instance is created and later calls skip AppsFlyer.
 * acceptAgreement sets the customer user id to the device id. taEvent maps SDK event names and
 * properties to AppsFlyer names and parameter maps and drops names it does not map.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.welnevia.BambooAnalytics;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.util.log.SDKLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AFAdvert extends DefaultAdvertInterface {
    private static final String TAG = "AFAdvert";
    private AppsFlyerLib appsflyerInstance = null;
    /**
     * Application context kept for logEvent, so the SDK does not hold on to an Activity.
     */
    private Context context;

    @Override
    public void applicationCreate(Context context, AdvertListener listener) {
        this.context = context.getApplicationContext();
        appsflyerInstance = initAppsFlyer(context, listener);

        if (appsflyerInstance != null) {
            String appsflyerKey = AppConfig.getInstance().getAppsflyerDevKey();
            // Start runs only when init produced an instance; success is ignored and failure is
            // reported as an analytics event and logged.
            appsflyerInstance.start(context, appsflyerKey, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int code, String description) {
                    JSONObject msgBuilder = new JSONObject();
                    try {
                        // For example, code 3 with description "timeout" gives "code:3
                        // desc:timeout".
                        msgBuilder.put("msg", "code:" + code + " desc:" + description);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Through the analytics entry: this class's own taEvent drops names it does
                    // not map.
                    BambooAnalytics.get().taEvent("af_start_error", msgBuilder);

                    SDKLog.d("appsflyer", "Launch failed to be sent:\n" +
                            "Error code: " + code + "\n" +
                            "Error description: " + description);
                }
            });
        }
    }

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {
        if (appsflyerInstance != null) {
            // 使用设备ID作为 Customer User ID
            String customerID = DeviceInfo.getDeviceId();
            // Does nothing if applicationCreate did not create an instance, for example when the
            // dev key is empty.
            appsflyerInstance.setCustomerUserId(customerID);
        }
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        // Stays null for bamboo_addiction and for passed-through "ad_" names, so those are logged
        // without parameters.
        Map<String, Object> params = null;
        String roleId;
        String serverId;
        String openId;

        // Switching on a String throws NullPointerException for a null name, and every case reads
        // properties without a null check.
        switch (eventName) {
            // Retention events keep their names and send only open_id, which becomes "" when
            // absent.
            case "retention2":
            case "retention3":
            case "retention7":
                openId = properties.optString("open_id", "");
                params = new HashMap<>();
                params.put("open_id", openId);

                break;

            case "bamboo_account_login":
                openId = properties.optString("open_id", "");
                params = new HashMap<>();
                params.put("open_id", openId);

                // Renamed to the AppsFlyer login event; registration below is renamed to
                // af_complete_registration in the same way.
                eventName = "af_account_login";
                break;

            case "bamboo_account_register":
                openId = properties.optString("open_id", "");
                params = new HashMap<>();
                params.put("open_id", openId);

                eventName = "af_complete_registration";
                break;

            case "bamboo_role_create":
            // Role create and enter keep their names and send role and server ids, each "" when
            // absent.
            case "bamboo_role_enter":
                roleId = properties.optString("role_id", "");
                serverId = properties.optString("server_id", "");

                params = new HashMap<>();
                params.put("role_id", roleId);
                params.put("server_id", serverId);

                break;

            case "bamboo_role_upgrade":
                roleId = "";
                serverId = "";
                String role_level = "";
                try {
                    // getString throws on the first missing key, so later keys stay "" even if
                    // present: with role_id missing, server_id and role_level are not read.
                    roleId = properties.getString("role_id");
                    serverId = properties.getString("server_id");
                    role_level = properties.getString("role_level");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params = new HashMap<>();

                params.put("role_id", roleId);
                params.put("server_id", serverId);
                params.put("role_level", role_level);

                int intLevel;
                try {
                    // A non-numeric or empty level, or one with spaces such as " 5", parses as 0.
                    intLevel = Integer.parseInt(role_level);
                } catch (NumberFormatException e) {
                    intLevel = 0;
                }

                // Only levels 1 to 8 are sent, with the raw string appended: "5" gives
                // bamboo_role_upgrade_lv5, and "05" gives bamboo_role_upgrade_lv05. Level 0 or 9
                // blanks the name, so nothing is sent.
                if (intLevel <= 8 && intLevel > 0) {
                    eventName = eventName + "_lv" + role_level;
                }else{
                    eventName = "";
                }

                break;

            case "bamboo_pay_success":
                String itemCode = "";
                int money = 0;
                String currencyType = "";
                String order_id = "";
                try {
                    itemCode = properties.getString("item_id");
                    // money must be an int; if it or an earlier key is missing, the remaining
                    // fields keep their defaults.
                    money = properties.getInt("money");
                    currencyType = properties.getString("currency");
                    order_id = properties.getString("order_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Divides by 100 for revenue, for example 1999 becomes 19.99; float division keeps
                // the fraction.
                float price = (float) money / 100;

                params = new HashMap<>();

                params.put("af_content_id", itemCode);
                params.put("af_revenue", price);
                params.put("af_currency", currencyType);
                params.put("af_order_id", order_id);

                eventName = "af_purchase";

                break;

            // Sent under its own name with null parameters.
            case "bamboo_addiction":

                break;

            default:
                // Any other name is dropped unless it starts with "ad_", in which case it passes
                // through unchanged.
                if(!eventName.startsWith("ad_")){
                    eventName = "";
                }
        }

        // Logs only a non-empty name and only when AppsFlyer was initialized.
        if (!eventName.equals("") && appsflyerInstance != null) {
            appsflyerInstance.logEvent(context, eventName, params);
        }
    }

    public AppsFlyerLib initAppsFlyer(Context context, AdvertListener advertListener) {
        String appsflyerKey = AppConfig.getInstance().getAppsflyerDevKey();
        // With an empty dev key no listeners are registered and null is returned, which disables
        // all AppsFlyer calls in this class.
        if (!TextUtils.isEmpty(appsflyerKey)) {
            AppsFlyerLib instance = AppsFlyerLib.getInstance();
            instance.init(appsflyerKey, new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> data) {
                    // Install conversion data and its failures are only logged, not forwarded.
                    SDKLog.d(TAG, "onConversionDataSuccess: " + data);
                }

                /**
                 * 获取安装信息失败
                 */
                @Override
                public void onConversionDataFail(String errorMessage) {
                    SDKLog.d(TAG,"onConversionDataFail:" + errorMessage);
                }

                /**
                 * 打开应用信息
                 */
                @Override
                public void onAppOpenAttribution(Map<String,String> attributionData){
                    // Each attribution pair is logged, then copied into a JSON object tagged with
                    // sdk_source and passed to the listener as "AppOpenAttribution".
                    for (Map.Entry<String, String> entry : attributionData.entrySet()) {
                        SDKLog.d(TAG,"onAppOpenAttribution Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    }

                    JSONHelper jsonHelper = new JSONHelper();
                    //添加参数
                    for (Map.Entry<String, String> entry : attributionData.entrySet()) {
                        jsonHelper.put(entry.getKey(), entry.getValue());
                    }
                    jsonHelper.put("sdk_source", "appsflyer");
                    advertListener.onComplete("AppOpenAttribution", jsonHelper.toString());
                }

                @Override
                public void onAttributionFailure(String errorMessage){
                    SDKLog.d(TAG, "onAttributionFailure:" + errorMessage);
                }
            }, context);

            instance.subscribeForDeepLink(new DeepLinkListener() {
                public void onDeepLinking(DeepLinkResult deepLinkResult) {
                    SDKLog.d(TAG,"onDeepLinking: " + deepLinkResult.getStatus());
                    try {
                        // Only a FOUND result is forwarded (only it carries a deep link). It is
                        // wrapped as status 1 plus the click event, under the "DeepLink" key.
                        if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
                            JSONObject deepLinkData = new JSONObject();
                            deepLinkData.put("status",1);
                            deepLinkData.put("deepLinkData", deepLinkResult.getDeepLink().getClickEvent());

                            JSONObject jsonResultData = new JSONObject();
                            jsonResultData.put("sdk_source","appsflyer");
                            jsonResultData.put("deepLink",deepLinkData);

                            advertListener.onComplete("DeepLink",jsonResultData.toString());
                        }
                    } catch (JSONException e) {
                        // A JSON error while building the payload is rethrown unchecked from the
                        // callback.
                        throw new RuntimeException(e);
                    }
                }
            });

            return instance;
        }
        return null;
    }
}
