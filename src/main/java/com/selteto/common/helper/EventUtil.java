/*
 * Sends analytics events through an optional analytics class found by reflection, and builds
 * common log fields. The first report looks up the class and its get and taEvent methods once,
 * under a lock. Later reports reuse the cached Method objects, and if the lookup failed every
 * event is dropped. reportClientError and reportSdkError wrap an error type and description in
 * JSON and hand it to reportBambooEvent under their own event names. genCommonJSON stands apart
 * and only builds fields.
 */
package com.selteto.common.helper;

import com.selteto.common.util.log.SDKLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件工具
 *
 */
public class EventUtil {
    /** ta 事件 */
    public static final String EVENT_CLIENT_ERROR = "bamboo_client_error";
    public static final String EVENT_NETWORK_ERROR = "bamboo_network_error";
    public static final String EVENT_ANDROID_SDK_ERROR = "bamboo_android_sdk_error";

    /** 初始化失败 */
    public static final String TYPE_TXLoginOauthSDK_initFail = "TXLoginOauthSDK_initFail";
    /** 预登陆失败 */
    public static final String TYPE_TXLoginOauthSDK_PreLoginFail = "TXLoginOauthSDK_PreLoginFail";
    /** 拉起授权页失败 */
    public static final String TYPE_TXLoginOauthSDK_loginWithViewFail = "TXLoginOauthSDK_loginWithViewFail";

    /** 本地运营配置错误 */
    public static final String TYPE_ConfigError = "ConfigError";

    /** 渠道SDK登录错误 */
    public static final String TYPE_channelSdkLoginError = "channelSdkLoginError";
    /** 渠道SDK支付错误 */
    public static final String TYPE_channelSdkPayError = "channelSdkPayError";
    /** 渠道SDK注销错误 */
    public static final String TYPE_channelSdkLogoutError = "channelSdkLogoutError";
    /** 渠道SDK初始化错误 */
    public static final String TYPE_channelSdkInitedError = "channelSdkInitedError";
    /** 账号登录错误 */
    public static final String TYPE_bambooLoginError = "bambooLoginError";
    /** 极速登录错误 */
    public static final String TYPE_loginRapidAuthError = "loginRapidAuthError";
    /** 短信登录错误 */
    public static final String TYPE_loginMobileError = "loginMobileError";
    /** 发送验证短信错误 */
    public static final String TYPE_sendSMSCodeError = "sendSMSCodeError";
    /** token登录保存失败 */
    public static final String TYPE_loginWithTokenSaveFail = "loginWithTokenSaveFail";
    /** 极速登录保存失败 */
    public static final String TYPE_loginRapidAuthSaveFail = "loginRapidAuthSaveFail";
    /** 短信登录保存失败 */
    public static final String TYPE_loginMobileSaveFail = "loginMobileSaveFail";
    /** 删除登录历史失败 */
    public static final String TYPE_deleteLoginHistoryFail = "deleteLoginHistoryFail";
    /** 获取用户信息保存本地失败 */
    public static final String TYPE_userDetailSaveFail = "userDetailSaveFail";

    /**
     * 上报埋点
     */
    public static void reportBambooEvent(String event, JSONObject properties) {
        // Every Throwable is swallowed, so reporting never passes an error back to the caller; a
        // null properties object fails at toString and is dropped the same way.
        try {
            initBambooAnalyticsReflection();
            if (sBambooGetMethod == null || sBambooTaEventMethod == null) {
                return;
            }

            // get is invoked with a null receiver, so it must be static; a null instance means
            // analytics is not available and the event is skipped.
            Object object = sBambooGetMethod.invoke(null);
            if (object == null) {
                return;
            }
            SDKLog.i("HttpLogReport", "upload " + event + ": " + properties.toString());
            sBambooTaEventMethod.invoke(object, event, properties);
        } catch (Throwable ignored) {
        }
    }

    public static void reportClientError(String errorType, String errorDesc) {
        try {
            JSONObject jsonObject = new JSONObject();
            // org.json drops a key whose value is null, so a null errorType or errorDesc leaves
            // that field out of the event.
            jsonObject.put("error_type", errorType);
            jsonObject.put("error_description", errorDesc);
            EventUtil.reportBambooEvent(EVENT_CLIENT_ERROR, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reportSdkError(String errorType, String errorDesc) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("error_type", errorType);
            jsonObject.put("error_description", errorDesc);
            EventUtil.reportBambooEvent(EVENT_ANDROID_SDK_ERROR, jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject genCommonJSON() {
        JSONObject jsonObject = new JSONObject();
        // One Date feeds log_id, log_name and timestamp, so all three name the same instant.
        Date currDate = new Date();
        try {
            jsonObject.put("log_id", generateLogId(currDate));
            jsonObject.put("log_name", "Crash_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.getDefault()).format(currDate));
        } catch (JSONException e) {
        }

        // This second try block keeps a failure in the id fields from also skipping the app and
        // device fields below.
        try {
            jsonObject.put("app_version", PackageHelper.getAppVersionCode());
            jsonObject.put("device_model", DeviceHelper.getDeviceModel());
            jsonObject.put("os_version", DeviceHelper.getAndroidVersion());
            jsonObject.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(currDate));
        } catch (JSONException e) {
        }

        return jsonObject;
    }

    /**
     * Becomes true after the first lookup attempt whether or not it succeeded, so a missing class
     * is searched for only once.
     */
    private static volatile boolean sIsBambooChecked;
    private static volatile Method sBambooGetMethod;
    private static volatile Method sBambooTaEventMethod;

    /**
     * Double-checked locking: the volatile flag lets later calls skip the lock, and the second
     * check inside stops two racing threads from both doing the lookup. The flag is written after
     * both Method fields, so a thread that sees it true also sees their values.
     */
    private static void initBambooAnalyticsReflection() {
        if (!sIsBambooChecked) {
            synchronized (EventUtil.class) {
                if (!sIsBambooChecked) {
                    try {
                        Class<?> cls = Class.forName("com.welnevia.BambooAnalytics");
                        sBambooGetMethod = cls.getMethod("get");
                        // If get is found but taEvent is not, sBambooGetMethod stays set while
                        // this field stays null, and reportBambooEvent still skips every event.
                        sBambooTaEventMethod = cls.getMethod("taEvent", String.class, JSONObject.class);
                    } catch (Throwable ignored) {
                    }
                    sIsBambooChecked = true;
                }
            }
        }
    }

    /**
     * Yields "android_", the UUID's 32 hex digits without its four hyphens, and "_yyyyMMddHHmmss":
     * 8 + 32 + 15 = 55 characters.
     */
    private static String generateLogId(Date date) {
        String uniqueId = UUID.randomUUID().toString().replaceAll("-", "");
        String currDateStr = new SimpleDateFormat("_yyyyMMddHHmmss", Locale.getDefault()).format(date);
        return "android_" + uniqueId + currDateStr;
    }
}
