/*
 * Builds and sends the SDK's advertising-attribution, device, role and config HTTP requests
 * through the BambooHttp and ZhuziHttp clients, each started with callHttp. Relative-path calls go
 * through createBambooBuilder or createZhuziBuilder, which attach the query string from
 * getCommonParams. Absolute-URL calls go through createAbsoluteBuilder and carry the common
 * parameters only when a method adds them with setArgs. The static URL fields are the only shared
 * state, and init must run before advertEvent because that method builds its address from
 * matchUrl. Results are forwarded to a caller's HttpCallback or WelneViaListener, only logged, or
 * dropped by empty callbacks.
 */
package com.welnevia.advert;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.welnevia.Sdk;
import com.welnevia.listener.WelneViaListener;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.CpsInfoData;
import com.selteto.common.helper.CpsInfoUtil;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.net.BambooHttp;
import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.net.ZhuziHttp;
import com.selteto.common.util.AppInfoUtil;
import com.selteto.common.util.SdkUtil;
import com.selteto.common.util.log.SDKLog;

public class Network {
    private static final String TAG = "AdvertNetwork";

    private static String bambooUrl = "";
    private static String zhuziUrl = "";
    /**
     * Base for advertEvent. It stays empty until init runs, and in that case the event URL is only
     * the path.
     */
    private static String matchUrl = "";

    /**
     * Reads the base URLs from the HTTP clients. A configured zhuzi_url also serves as matchUrl;
     * otherwise getIsDev picks it, so dev builds report events to the test host.
     */
    public static void init() {
        bambooUrl = BambooHttp.getBaseUrl();
        zhuziUrl = ZhuziHttp.getBaseUrl();
        if (!TextUtils.isEmpty(AppConfig.getInstance().getZhuziUrl())) {
            matchUrl = zhuziUrl;
        } else if (AppConfig.getInstance().getIsDev()) {
            matchUrl = "https://accredit-test.sdk.example";
        } else {
            matchUrl = "https://accredit.sdk.example";
        }
    }


    /**
     * 获取通用参数
     */
    public static String getCommonParams() {
        // Rebuilt on every call, so it picks up the current open id and user id. Example: with no
        // open id and user id 0 the string ends at "&plat=zhuzi"; with open id "abc" and user id
        // 42 it ends "&plat=zhuzi&open_id=abc&user_id=42".
        String args = "app_id=" + DeviceInfo.getAppId() +
                "&sdk_channel=" + DeviceInfo.getSdkChannel() +
                "&did=" + AppInfoUtil.getUrlEncodedDeviceId() +
                "&agent=" + DeviceInfo.getAgent() +
                "&sdk_version=" + SdkUtil.getSdkSimpleVersion() +
                "&device_type=" + DeviceInfo.getDeviceType() +
                "&source_channel=" + AppConfig.getInstance().getSourceChannel()+
                "&media_source=" +AppConfig.getInstance().getMediaSource()+
                "&ad_position=" + AppConfig.getInstance().getAdPosition()+

                "&channel=" + AppConfig.getInstance().getSdkChannel() +
                "&plat=" + "zhuzi";
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())) {
            args += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0) {
            args += "&user_id=" + DeviceInfo.getUserId();
        }
        return args;
    }

    /**
     * Each builder gets a freshly built getCommonParams string as its base arguments, and the
     * action is a path relative to the client's base URL.
     */
    private static HttpBuilder.Builder createBambooBuilder(String action) {
        return BambooHttp.createBuilderNoLog(action, getCommonParams());
    }

    private static HttpBuilder.Builder createZhuziBuilder(String action) {
        return ZhuziHttp.createBuilderNoLog(action, getCommonParams());
    }

    /**
     * Unlike the two builders above, this starts with no common parameters; callers that want them
     * add getCommonParams through setArgs.
     */
    private static HttpBuilder.Builder createAbsoluteBuilder(String url) {
        return ZhuziHttp.createAbsoluteBuilder(url);
    }

    /**
     * Passes a null Context on to CpsInfoUtil.getCpsInfo.
     */
    public static void advertMatch(String packageAdPosition, HttpCallback callback) {
        advertMatch(packageAdPosition, null, callback);
    }

    /**
     * Picks an activation endpoint from the install's cps data and posts device identifiers, the
     * package name and the caller's packageAdPosition to it; the callback receives the server
     * reply.
     */
    public static void advertMatch(String packageAdPosition, Context context, HttpCallback callback) {
        String app_id = AppConfig.getInstance().getAppId();
        // 获取对应的cps信息
        CpsInfoData cpsInfo = CpsInfoUtil.getCpsInfo(context);
        String cpsGroup = cpsInfo.getCpsGroup();
        String cpsGroupSub = cpsInfo.getCpsGroupSub();
        String cps = cpsInfo.getCps();
        
        // url stays empty unless cpsGroup is "gdt", "ks" or "tt". For "tt" the sub-group or the
        // cps prefix decides, and the "tt" test comes first. Example: group "tt", sub-group "xt"
        // and cps "tt_7" still take the first tt endpoint, because cps contains "tt_"; group "tt"
        // matching neither test leaves url empty.
        String url = "";
        // 根据cpsGroup选择对应的URL
        if ("gdt".equals(cpsGroup)) {
            url = "https://accredit.sdk.example/gdt/activate";
        } else if ("ks".equals(cpsGroup)) {
            url = "https://accredit.sdk.example/ks/activate";
        } else if ("tt".equals(cpsGroup)) {
            // 抖音渠道需要区分抖音和星图
            if ("tt".equals(cpsGroupSub) || cps.contains("tt_")) {
                // 抖音(tt)
                url = "https://accredit.sdk.example/douyin/activate";
            } else if ("xt".equals(cpsGroupSub) || cps.contains("xt_")) {
                // 星图(xt)
                url = "https://accredit.sdk.example/xingtu/activate";
            }
        }
        
        // No request is made and the callback is never invoked here, so callers must not wait on
        // it for unmatched cps groups.
        if (url.isEmpty()) {
            SDKLog.e(TAG, "\n\nAPI广告归因失败，未配置归因URL\n");
            return;
        }
        
        // ua is the JVM http.agent property passed through Uri.encode, and os is always the
        // constant 0 here.
        createAbsoluteBuilder(url)
                .putArgs("app_id", app_id)
                .putArgs("source_channel", AppConfig.getInstance().getSourceChannel())
                .putArgs("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
                .putArgs("did", AppInfoUtil.getUrlEncodedDeviceId())
                .putArgs("device_model", DeviceHelper.getDeviceModel())
                .putArgs("ua", Uri.encode(System.getProperty("http.agent")))
                .putArgs("oaid", DeviceInfo.getOaid())
                .putArgs("imei", DeviceInfo.getImei())
                .putArgs("package_ad_position", packageAdPosition)
                .putArgs("package_name", DeviceInfo.getPackageName())
                .putArgs("os", 0)
                .putArgs("distinct_id", DeviceInfo.getDistinctId())
                .doPost(callback)
                .callHttp();
    }

    /**
     * amount is sent as "amount". The outcome is only logged and never reaches the caller.
     */
    public static void advertEvent(String eventName, int amount) {
        // With matchUrl chosen by init, this posts to the dev host, the production host or the
        // configured zhuzi base.
        String url = matchUrl + "/analytics/event/report";
        createAbsoluteBuilder(url)
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("advert_api_channel", AppConfig.getInstance().getAdvertApiChannel())
                .putArgs("did", AppInfoUtil.getUrlEncodedDeviceId())
                .putArgs("event_name", eventName)
                .putArgs("amount", amount)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        SDKLog.d(TAG, "advert api " + eventName + " success");
                    }

                    @Override
                    public void onFail(int responseCode, String responseMessage) {
                        SDKLog.d(TAG, "advert api " + eventName + " failed " + responseMessage);
                    }
                })
                .callHttp();
    }

    /**
     * Posts device_id to baseUrl + "/device/active" and relays both outcomes to callback
     * unchanged; callback must be non-null because it is called on both paths.
     */
    public static void syncServerTime(String baseUrl, String deviceId, HttpCallback callback) {
        String args = "device_id=" + deviceId;
        createAbsoluteBuilder(baseUrl + "/device/active")
                .setArgs(args)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        callback.onSuccess(responseData);
                    }

                    @Override
                    public void onFail(int responseCode, String responseMessage) {
                        callback.onFail(responseCode, responseMessage);
                    }
                })
                .callHttp();
    }

    /**
     * Registers the push token with the common parameters plus token and open_id. Both callback
     * methods are empty, so success and failure are ignored.
     */
    public static void pushNotificationToken(String token) {
        createBambooBuilder("/pushToken/set")
                .putArgs("token", token)
                .putArgs("open_id", DeviceInfo.getOpenId())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                    }

                    @Override
                    public void onFail(int responseCode, String responseMessage) {
                    }
                })
                .callHttp();
    }

    //获取appconfig
    public static void getAppConfig(HttpCallback callback) {

        // Same shape as getCommonParams except app_id, which comes from AppConfig.getChannelAppId
        // instead of DeviceInfo.getAppId, so this cannot simply reuse that method.
        String params= "app_id=" + AppConfig.getInstance().getChannelAppId() +
                "&sdk_channel=" + DeviceInfo.getSdkChannel() +
                "&did=" + AppInfoUtil.getUrlEncodedDeviceId() +
                "&agent=" + DeviceInfo.getAgent() +
                "&sdk_version=" + SdkUtil.getSdkSimpleVersion() +
                "&device_type=" + DeviceInfo.getDeviceType() +
                "&source_channel=" + AppConfig.getInstance().getSourceChannel()+
                "&media_source=" +AppConfig.getInstance().getMediaSource()+
                "&ad_position=" + AppConfig.getInstance().getAdPosition()+

                "&channel=" + AppConfig.getInstance().getSdkChannel() +
                "&plat=" + "zhuzi";

        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())) {
            params += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0) {
            params += "&user_id=" + DeviceInfo.getUserId();
        }
        // The app version code is added as version on top of the prebuilt query, and both outcomes
        // are handed to callback as received.
        ZhuziHttp.createBuilderNoLog("/appConfig/get", params)
                .putArgs("version", PackageHelper.getAppVersionCode())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        callback.onSuccess(responseData);
                    }

                    @Override
                    public void onFail(int responseCode, String responseMessage) {
                        callback.onFail(responseCode, responseMessage);
                    }
                })
                .callHttp();
    }

    /**
     * Reports a launch with the common parameters. oaid, cpu, model and board go into one JSON
     * object, sent as the single properties argument.
     */
    public static void deviceLaunch(HttpCallback callback) {
        JSONHelper properties = new JSONHelper();
        properties.put("oaid", DeviceInfo.getOaid());
        properties.put("cpu", DeviceHelper.getCpuInfo());
        properties.put("model", DeviceHelper.getDeviceModel());
        properties.put("board", DeviceHelper.getBoard());
        createBambooBuilder("/ta/device/launch")
                .putArgs("did", AppInfoUtil.getUrlEncodedDeviceId())
                .putArgs("device_type", "android")
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("distinct_id", DeviceInfo.getDistinctId())
                .putArgs("properties", properties.toString())
                .doPost(callback)
                .callHttp();
    }

    //扣量
    public static void deductPurchaseAttribution(String orderId, int money, WelneViaListener<String> callback) {
        // Only the "tt" and "gdt" advert channels map to an order-check endpoint. The choice reads
        // AppConfig.getAdvertChannel, not the cps group that advertMatch uses.
        String url = "";
        if ("tt".equals(AppConfig.getInstance().getAdvertChannel())) {
            url = "https://accredit.sdk.example/douyin/order/check";
        } else if ("gdt".equals(AppConfig.getInstance().getAdvertChannel())) {
            url = "https://accredit.sdk.example/gdt/order/check";
        }
        // Other channels fail synchronously with code -1 before any request, so callers get
        // onError on the calling thread.
        if (url.isEmpty()) {
            SDKLog.e(TAG, "\n\norder/check失败，未配置URL\n");
            callback.onError(-1, "no order check url for this advert channel");
            return;
        }
        // open_id and user_id are also put explicitly, so user_id is sent even when it is 0 and
        // getCommonParams left it out. A reply becomes onComplete with the raw body, and a failure
        // becomes onError with the HTTP code and message.
        createAbsoluteBuilder(url)
                .setArgs(getCommonParams())
                .putArgs("order_id", orderId)
                .putArgs("open_id", DeviceInfo.getOpenId())
                .putArgs("user_id", DeviceInfo.getUserId())
                .putArgs("money", money)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        callback.onComplete(responseData);
                    }

                    @Override
                    public void onFail(int responseCode, String responseMessage) {
                        callback.onError(responseCode, responseMessage);
                    }
                })
                .callHttp();
    }
    /**
     * Saves the role profile to the zhuzi /role/save path with the channel app id.
     * Sdk.getInstance().bambooUserInfo is dereferenced directly, so it must be set first. Results
     * are ignored.
     */
    public static void roleSave(RoleInfo info){
        createZhuziBuilder("/role/save")
                .putArgs("role_id", info.getRoleId())
                .putArgs("server_id", info.getServerId())
                .putArgs("role_name", info.getRoleName())
                .putArgs("role_level", info.getRoleLevel())
                .putArgs("role_power", info.getRolePower())
                .putArgs("vip_level", info.getVipLevel())
                .putArgs("role_balance", info.getRoleBalance())
                .putArgs("role_gender", info.getRoleGender())
                .putArgs("role_create_time", info.getRoleCreateTime())
                .putArgs("server_name", info.getServerName())
                .putArgs("server_group", info.getServerGroup())
                .putArgs("server_area", info.getServerArea())
                .putArgs("app_id",AppConfig.getInstance().getChannelAppId())
                .putArgs("user_id", Sdk.getInstance().bambooUserInfo.getChannelUserId())
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {}
                    @Override
                    public void onFail(int responseCode, String responseMessage) {}
                })
                .callHttp();
    }
    /**
     * Posts the role and server to a fixed absolute endpoint, together with the common parameters
     * and the device id; results are ignored.
     */
    public static void roleEnter(String serverId ,String roleId) {
        createAbsoluteBuilder("https://accredit.sdk.example/douyin/device/roleEnter")
                .setArgs(getCommonParams())
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("role_id", roleId)
                .putArgs("server_id", serverId)
                .doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {}
                    @Override
                    public void onFail(int responseCode, String responseMessage) {}
                })
                .callHttp();
    }

    /**
     * 发送API归因事件
     *
     * @param eventType 事件类型
     */
    public static void sendApiAttributionEvent(String eventType, String order_id,String money) {
        // Posts eventType to a fixed absolute endpoint with the common parameters. order_id and
        // money are optional but must not be null, since isEmpty is called on them; pass "" to
        // leave either out.
        HttpBuilder.Builder builder = createAbsoluteBuilder("https://accredit.sdk.example/ks/event")
                .setArgs(getCommonParams())
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("device_id", DeviceInfo.getDeviceId())
                .putArgs("event_type", eventType);
        
        // 订单ID和金额非空时才添加
        if (!order_id.isEmpty()) {
            builder.putArgs("order_id", order_id);
        }
        if (!money.isEmpty()) {
            builder.putArgs("money", money);
        }
        
        // Both outcomes are only logged with the event type, and nothing is returned to the
        // caller.
        builder.doPost(new HttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        SDKLog.i(TAG, "API事件上报成功：" + eventType);
                    }

                    @Override
                    public void onFail(int responseCode, String responseMessage) {
                        SDKLog.i(TAG, "API事件上报失败：" + eventType);
                    }
                })
                .callHttp();
    }
}
