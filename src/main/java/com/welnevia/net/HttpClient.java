/*
 * Issues the SDK's HTTP requests: each public method builds a request for one server endpoint,
 * attaches its arguments and fires it through BambooHttp. Most methods start from createBuilder,
 * which adds the shared query built by getCommonParams from DeviceInfo, AppConfig and package
 * data, so those values must be set before any call. Callbacks go either straight to the builder
 * or wrapped in MainThreadHttpCallback. logMulti, checkPlayTime and reportDeepLink build their
 * requests without createBuilder.
 */
package com.welnevia.net;

import android.net.Uri;
import android.text.TextUtils;

import com.welnevia.Sdk;
import com.welnevia.model.BambooUserInfo;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.BambooHttp;
import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.AppInfoUtil;
import com.selteto.common.util.SdkUtil;
import com.selteto.common.util.log.SDKLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API Client
 */
public class HttpClient {
    private static final String TAG = "WelneVia HttpClient";

    /**
     * Concatenates the shared query by hand: only did comes from a URL-encoding helper, and the
     * other values are inserted as returned. The channel m4399 is sent as 4399 and any other
     * channel unchanged. open_id is appended only when non-empty and user_id only when not 0, so
     * before sign-in a request carries neither.
     */
    public static String getCommonParams() {
        String channel = "m4399".equals(DeviceInfo.getSdkChannel()) ? "4399" : DeviceInfo.getSdkChannel();
        String params = "app_id=" + DeviceInfo.getAppId()
                + "&sdk_channel=" + channel
                + "&did=" + AppInfoUtil.getUrlEncodedDeviceId()
                + "&agent=" + DeviceInfo.getAgent()
                + "&sdk_version=" + SdkUtil.getSdkSimpleVersion()
                + "&app_version=" + PackageHelper.getAppVersion()
                + "&device_type=" + DeviceInfo.getDeviceType()
                + "&source_channel=" + AppConfig.getInstance().getSourceChannel()
                + "&media_source=" + AppConfig.getInstance().getMediaSource()
                + "&ad_position=" + AppConfig.getInstance().getAdPosition();
        if (!TextUtils.isEmpty(DeviceInfo.getOpenId())) {
            params += "&open_id=" + DeviceInfo.getOpenId();
        }
        if (DeviceInfo.getUserId() != 0) {
            params += "&user_id=" + DeviceInfo.getUserId();
        }
        return params;
    }

    /**
     * Every request built here carries the common query, and per-call arguments are added on top
     * with putArgs.
     */
    private static HttpBuilder.Builder createBuilder(String path) {
        return BambooHttp.createBuilder(path, getCommonParams());
    }

    public static void loginInherit(String inheritId, HttpCallback callback) {
        createBuilder("/user/inherit")
                .putArgs("inherit_id", inheritId)
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    /**
     * Replaces a null extra with the empty string first, because extra is later passed to
     * Uri.encode. Free-text fields such as item_desc, role_name and the server group and area are
     * URL-encoded, while ids, amounts and sign go through as given.
     */
    public static void preOrder(OrderInfo orderInfo, RoleInfo roleInfo, HashMap<String, String> extraParams, HttpCallback callback) {
        if (orderInfo.getExtra() == null) {
            orderInfo.setExtra("");
        }
        HttpBuilder.Builder b = createBuilder("/order/create")
                .putArgs("cp_order_id", orderInfo.getCpOrderId())
                .putArgs("item_id", orderInfo.getItemId())
                .putArgs("item_name", orderInfo.getItemName())
                .putArgs("item_desc", Uri.encode(orderInfo.getItemDesc()))
                .putArgs("money", orderInfo.getMoney())
                .putArgs("coin", orderInfo.getCoin())
                .putArgs("currency", orderInfo.getCurrency())
                .putArgs("server_id", roleInfo.getServerId())
                .putArgs("server_name", roleInfo.getServerName())
                .putArgs("server_group", Uri.encode(roleInfo.getServerGroup()))
                .putArgs("server_area", Uri.encode(roleInfo.getServerArea()))
                .putArgs("role_id", roleInfo.getRoleId())
                .putArgs("role_name", Uri.encode(roleInfo.getRoleName()))
                .putArgs("role_level", roleInfo.getRoleLevel())
                .putArgs("role_power", roleInfo.getRolePower())
                .putArgs("vip_level", roleInfo.getVipLevel())
                .putArgs("extra", Uri.encode(orderInfo.getExtra()))
                .putArgs("sign", orderInfo.getSign())
                .putArgs("sub_channel", AppConfig.getInstance().getChannel())
                .putArgs("ts", orderInfo.getTs());
        // Extra entries are added after the fixed arguments; keys are sent raw and only values are
        // encoded, so a value of "a b" is sent as a%20b.
        if (extraParams != null && extraParams.size() > 0) {
            final Iterator<Map.Entry<String, String>> it = extraParams.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<String, String> entry = it.next();
                b.putArgs(entry.getKey(), Uri.encode(entry.getValue()));
            }
        }

        // A missing or empty callback URL still sends notify_url, as an empty value, so the
        // argument is present on every order.
        if (orderInfo.getCallBackUrl() != null && orderInfo.getCallBackUrl().length() > 0) {
            b.putArgs("notify_url", Uri.encode(orderInfo.getCallBackUrl()));
        }else{
            b.putArgs("notify_url","");
        }
        b.doPost(callback)
                .callHttp();
    }

    /**
     * The callback is passed unwrapped, unlike loginInherit and loginRecord, which wrap theirs in
     * MainThreadHttpCallback.
     */
    public static void orderQuery(String orderId, HttpCallback callback) {
        createBuilder("/order/query")
                .putArgs("order_id", orderId)
                .doPost(callback)
                .callHttp();
    }

    public static void loginRecord(String advertId, String loginData, HttpCallback callback) {

        createBuilder("/login")
                .putArgs("gaid", advertId)
                .putArgs("data", Uri.encode(loginData))
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }


    /**
     * Parses logs as a JSON array whose elements each need string fields log_level and
     * log_message; a malformed array or a missing field throws JSONException before any request is
     * sent. Each entry is a copy of commonParams made by reparsing its text, so adding the two
     * fields never changes the caller's object. Two log entries yield a two-element array, each
     * element holding every common key plus its own level and message.
     */
    public static void logMulti(String url, String logs, JSONObject commonParams) throws JSONException {
        JSONArray logWriteData = new JSONArray();
        final JSONArray array = new JSONArray(logs);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject log = array.getJSONObject(i);
            String logLevel = log.getString("log_level");
            String logMessage = log.getString("log_message");
            // each entry gets its own copy of the common params
            JSONObject entry = new JSONObject(commonParams.toString());
            entry.put("log_level", logLevel);
            entry.put("log_message", logMessage);
            logWriteData.put(i, entry);
        }
        // The body is set as log_write_data followed by the array's JSON text, without URL
        // encoding, and no callback is passed, so no caller hears the result.
        BambooHttp.createAbsoluteBuilderWithLog(url)
                .setArgs("log_write_data=" + logWriteData)
                .doPost(null)
                .callHttp();
    }

    /**
     * Uses a builder named as having no common params, so app_id and did are supplied here
     * explicitly, while sdk_channel and channel are fixed literals regardless of DeviceInfo's
     * channel.
     */
    public static void checkPlayTime(HttpCallback callback){
        BambooHttp.createPathBuilderWithLogNoCommonParams("/user/playLog/get")
                .putArgs("sdk_channel","huawei")
                .putArgs("app_id", AppConfig.getInstance().getAppId())
                .putArgs("did", AppInfoUtil.getUrlEncodedDeviceId())
                .putArgs("channel", "zhuzi")
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    public static void checkFeedbackMessage(String token, HttpCallback callback) {

        createBuilder("/customer/complaint/home")
                .putArgs("token", token)
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    public static void setStorage(String data, String extra, HttpCallback callback) {

    }

    public static void getStorage(String extra, HttpCallback callback) {

    }

    /**
     * Reads the signed-in user first; when there is none, onFail gets code -1 with a message on
     * the calling thread and no request is made.
     */
    public static void userErase(HttpCallback callback){
        BambooUserInfo user=Sdk.getInstance().getBambooUserInfo();
        if(user==null){
            callback.onFail(-1,"获取用户信息失败，请退出重试");
            return;
        }
        String channel = "m4399".equals(DeviceInfo.getSdkChannel()) ? "4399" : DeviceInfo.getSdkChannel();//渠道名m4399需要转为4399
        // When the channel user's account type contains qq or wechat, that account type replaces
        // the SDK channel; an account type of wechat_login would be sent as
        // sdk_channel=wechat_login. A null user or account type falls back to the mapped channel.
        UserInfo channelUser = Sdk.getInstance().channelAdapter.mUserInfo;
        // qq / wechat accounts report their account type as the channel
        final String curUserChannel = channelUser != null && channelUser.getAccountType() != null
                && (channelUser.getAccountType().contains("qq") || channelUser.getAccountType().contains("wechat"))
                ? channelUser.getAccountType() : channel;

        // Repeats the device fields explicitly on top of the common query and pins sdk_version to
        // a literal instead of the helper value; the three user ids come from the stored
        // BambooUserInfo, not from DeviceInfo.
        createBuilder("/user/erase")
                .putArgs("app_id", DeviceInfo.getAppId())
                .putArgs("sdk_channel", curUserChannel)
                .putArgs("did", AppInfoUtil.getUrlEncodedDeviceId())
                .putArgs("agent", DeviceInfo.getAgent())
                .putArgs("sdk_version", "1.0.95")
                .putArgs("device_type", DeviceInfo.getDeviceType())
                .putArgs("source_channel", AppConfig.getInstance().getSourceChannel())
                .putArgs("media_source", AppConfig.getInstance().getMediaSource())
                .putArgs("ad_position", AppConfig.getInstance().getAdPosition())
                .putArgs("channel_user_id",user.getChannelUserId())
                .putArgs("user_id",user.getUserId())
                .putArgs("open_id",user.getOpenId())
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    public static void sendRoleInfo(RoleInfo roleInfo, int loadOrCreateRole){

    }

    public static void initParams() {


    }

    /**
     * Puts the common query and the deep link straight into the URL; deepLink is appended after &
     * without encoding, so it must already be a valid query fragment such as key=value. Failures
     * are only logged under TAG, and success is ignored.
     */
    public static void reportDeepLink(String deepLink){
        BambooHttp.createAbsoluteBuilderWithLog(
                BambooHttp.getBaseUrl() + "/tg/save?" + getCommonParams() +"&"+ deepLink).doPost(new HttpCallback() {
            @Override
            public void onFail(int code, String errorMsg) {
                SDKLog.e(TAG, "reportDeepLink error " + code + " " + errorMsg);
            }

            @Override
            public void onSuccess(String data) {

            }
        }).callHttp();
    }

    /**
     * Identifies the installed build to the upgrade check by package name and version code.
     */
    public static void checkVersion(HttpCallback callback){
        createBuilder("/app/upgrade/do")
                .putArgs("bundle_id", PackageHelper.getPackageName())
                .putArgs("version_id", PackageHelper.getAppVersionCode())
                .doPost(callback)
                .callHttp();
    }

    /**
     * Sends key under the device_mode argument; getQrcodeInfo is the call that looks an entry up
     * by key.
     */
    public static void saveQrcode(String deviceId, String key,String ts,String nonce, HttpCallback callback){
        createBuilder("/qrcode/save")
                .putArgs("device_id", deviceId)
                .putArgs("device_mode", key)
                .putArgs("ts",ts)
                .putArgs("nonce",nonce)
                .doPost(callback)
                .callHttp();
    }

    public static void getQrcodeInfo(String key, HttpCallback callback){
        createBuilder("/qrcode/get")
                .putArgs("key", key)
                .doPost( new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    /**
     * Posts to the same endpoint as saveQrcode, adding the token stored under BambooToken in
     * SPHelper, or the empty string when none is stored.
     */
    public static void saveQrcodeAccepted(String deviceId, String key,String ts,String nonce, HttpCallback callback){
        createBuilder("/qrcode/save")
                .putArgs("device_id", deviceId)
                .putArgs("device_mode", key)
                .putArgs("ts",ts)
                .putArgs("token", SPHelper.get("BambooToken", ""))
                .putArgs("nonce",nonce)
                .doPost(callback)
                .callHttp();
    }

}
