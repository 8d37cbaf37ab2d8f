/*
 * Forms the base that each channel implementation extends. It declares abstract hooks for init,
 * login, logout, pay, exit and agreement, and gives shared or empty defaults for the rest.
 * loginRecord sends user data to the server and parses the returned account. It then stores the
 * token and creation times in preferences, sets analytics super properties, sends the register and
 * login events, and publishes the result on Sdk's bambooUserInfo. preOrder depends on that field:
 * without it, it starts a login and reports an error instead of ordering. Loading and
 * anti-addiction dialogs go through Sdk's game window manager.
 */
package com.welnevia;

import android.app.Activity;
import android.text.TextUtils;

import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.net.HttpClient;
import com.welnevia.utils.AntiAddiction;
import com.selteto.common.ActivityManager;
import com.selteto.common.Common;
import com.selteto.common.EventPenetrateCallback;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.SystemHelper;
import com.selteto.common.helper.ToastUtils;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.log.SDKLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class ChannelInterface {
    /**
     * Written only by enableFloatBall and read only by isShowFloatBall; nothing here draws the
     * ball.
     */
    private boolean isShowFloatBall;
    /**
     * Set by loginRecord before its network call, so it holds the latest user passed in even when
     * that request later fails.
     */
    public UserInfo mUserInfo;


    public abstract void init(Activity activity, EventPenetrateCallback eventPenetrateCallback);

    /**
     * Callers can check the returned flags before calling optional features such as userCenter,
     * guestUpgrade or querySkuDetail.
     */
    public abstract FunctionStated hasSupport();

    /**
     * 退出游戏
     *
     * @param activity act
     */
    public abstract void exit(Activity activity);

    /**
     * 登录游戏
     *
     * @param activity act
     */
    public abstract void login(Activity activity, String channel, int gameType);

    /**
     * 是否支持并启用浮动球
     *
     * @param activity 容器Activity
     * @param show     是否显示
     */
    public void enableFloatBall(Activity activity, boolean show) {
        // Only records the requested state; subclasses decide whether to act on it.
        isShowFloatBall = show;
    }

    /**
     * 显示加载窗口
     *
     * @param activity act
     */
    public void showLoading(Activity activity) {
        Sdk.getInstance().getGameWindowManager().showLoading(activity);
    }

    /**
     * 隐藏加载窗口
     */
    public void hideLoading() {
        Sdk.getInstance().getGameWindowManager().hideLoading();
    }


    public abstract void logout(Activity activity, boolean hideLoading, boolean channelValidLogout);


    /**
     * 判断当前是否显示浮动球
     *
     * @return 是否显示浮动球
     */
    public boolean isShowFloatBall() {
        return isShowFloatBall;
    }

    /**
     * 发起一笔交易
     *
     * @param activity  act
     * @param orderInfo 订单信息
     * @param roleInfo  用户信息
     */
    public abstract void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo);


    /**
     * 客服系统
     *
     * @param activity act
     */
    public void customServer(Activity activity) {
    }

    /**
     * 账号中心
     *
     * @param activity act
     */
    public void userCenter(Activity activity) {
    }

    /**
     * 通用调用方法
     *
     * @param activity act
     * @param method   方法名
     * @param args     请求参数
     * @return result 返回的结果数据
     */
    public Object invoke(Activity activity, String method, Object... args) {
        // Returns null for every method name by default; subclasses that support names from
        // InvokeName override this.
        return null;
    }

    /**
     * 显示提示
     *
     * @param activity act
     * @param message  提示信息
     */
    public void showToast(Activity activity, String message) {
        // A null or empty message is dropped without looking up any activity.
        if (message == null || message.length() < 1)
            return;

        // When the given activity is not valid, falls back to the current activity from the common
        // activity manager.
        if (!ActivityManager.isValid(activity))
            activity = Common.get().getActivityManager().getActivity();

        // If the fallback is not valid either, the toast is skipped.
        if (!ActivityManager.isValid(activity))
            activity = null;

        if (activity != null) {
            // A final copy is needed because activity is reassigned above, so the lambda cannot
            // capture it directly.
            final Activity finalActivity = activity;
            Runnable runnable = () -> ToastUtils.showToast(finalActivity, message);
            // Runs at once on the main thread and otherwise posts through runOnUiThread, so the
            // toast is always shown from the UI thread.
            if (SystemHelper.isMainThread()) runnable.run();
            else activity.runOnUiThread(runnable);
        }
    }

    /**
     * 获取 CP 提示防沉迷信息
     *
     * @param activity 游戏当前 activity
     * @param listener 游戏 listener 回调
     */
    public void showAntiAddictionDialog(Activity activity, AntiAddictionCallback listener) {
        Sdk.getInstance().getGameWindowManager().showAntiAddictionDialog(activity, listener);
    }

    public void antiAddiction(int type, AntiAddictionCallback antiAddictionCallback) {
        // The type is passed to AntiAddiction unchanged; this class only reacts when the listener
        // reports onPlayEnd.
        new AntiAddiction().antiAddiction(type, new AntiAddiction.AntiAddictionListener() {
            @Override
            public void onPlayEnd() {
                // Looks up the current activity when play ends, not when antiAddiction was called,
                // since the foreground activity may have changed in between.
                Activity activity = Common.get().getActivityManager().getActivity();
                // With no valid activity the dialog cannot be shown, so the game is told to exit
                // straight away through onExit.
                if (ActivityManager.isValid(activity))
                    showAntiAddictionDialog(activity, antiAddictionCallback);
                else
                    antiAddictionCallback.onExit();
            }
        });
    }

    /**
     * 登录游戏接口，确认登录后，接口反馈登录信息及是否新玩家
     *
     * @param act      当前 Activity
     * @param listener 玩家登录情况的回调，包括登录槽 key 和 是否新玩家
     */
    public void loginRecord(Activity act, UserInfo userInfo, String userData, WelneViaListener<BambooUserInfo> listener) {
        mUserInfo = userInfo;

        // Also set in Common so code outside this class sees the same user.
        Common.get().setUserInfo(userInfo);

        // Read before the request; an empty string means no device launch time, and the
        // launch-time property is then left out.
        String bambooDeviceTs = SPHelper.get("bamboo_device_ts", "");

        HttpClient.loginRecord(Sdk.getInstance().mAdvertId, userData, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                SDKLog.e("ChannelInterface", "loginRecord http onSuccess: " + data);
                try {
                    JSONObject json = new JSONObject(data);
                    // getJSONObject throws when "data" is missing, which ends in the catch below
                    // and onError(-1, message).
                    JSONObject object = json.getJSONObject("data");
                    String bambooAccountCtime = object.optString("bamboo_account_ctime", "");
                    String accountCtimeFromLoginRecord = object.optString("ctime", "");
                    // Both creation times are saved only when bamboo_account_ctime is present. The
                    // long form stays "" if ctime is absent.
                    if (!bambooAccountCtime.isEmpty()) {
                        SPHelper.save("bamboo_account_ctime", bambooAccountCtime);
                        SPHelper.save("bamboo_account_ctime_long", accountCtimeFromLoginRecord);
                    }
                    // user_id is required: getInt throws when it is missing or not numeric, which
                    // fails the whole login record.
                    int userId = object.getInt("user_id");
                    // The raw is_new value is kept only for the log below; optBoolean reads a
                    // missing or unconvertible value as false, which skips the register event.
                    Object isNewObject = object.opt("is_new");
                    boolean isNewUser = object.optBoolean("is_new");
                    String token = object.optString("token");
                    // The stored token is replaced only by a non-empty one, so an empty token
                    // keeps the previous value.
                    if (!TextUtils.isEmpty(token)) {
                        SPHelper.save("BambooToken", token);
                    }
                    boolean isWhite = object.optBoolean("is_white");
                    String openId = object.optString("open_id");
                    // A missing channel_user_id or extra becomes "" instead of throwing.
                    String channelUserId = object.has("channel_user_id") ? object.getString("channel_user_id") : "";
                    String extra = object.has("extra") ? object.getString("extra") : "";
                    // 帳號實際建立時間（服務器返回的 ctime）
                    long accountCreateTimeMs = object.has("ctime") ? object.getLong("ctime") : 0;



                    // Device info gets the server's ids before any analytics call.
                    DeviceInfo.setUserId(userId);
                    DeviceInfo.setOpenId(openId);

                    // This one object serves as the super properties and as the payload of both
                    // the register and login events.
                    JSONObject properties = new JSONObject();
                    properties.put("bamboo_user_id", userId);
                    properties.put("open_id", openId);
                    properties.put("bamboo_open_id", openId);
                    properties.put("channel_open_id", channelUserId);

                    // 先加基本设备启动时间
                    if (!"".equals(bambooDeviceTs)) {
                        String launchTimeStr = BambooAnalytics.get().getAdvertAdapter().formatRegionTime(bambooDeviceTs);
                        properties.put("bamboo_device_launch_time", launchTimeStr);
                    }
                    if (!bambooAccountCtime.isEmpty()) {
                        properties.put("bamboo_account_ctime", bambooAccountCtime);
                    }
                    // ctime defaults to 0 when absent, so account_register_time is added only for
                    // a positive server value.
                    if (accountCreateTimeMs > 0) {
                        String ctimeStr = BambooAnalytics.get().getAdvertAdapter().formatRegionTime(String.valueOf(accountCreateTimeMs));
                        properties.put("account_register_time", ctimeStr);
                    }
                    // userInfo may be null, in which case login_type is left out.
                    if (userInfo != null) {
                        properties.put("login_type", userInfo.getAccountType());
                    }
                    // Set before the register and login events below are sent.
                    BambooAnalytics.get().setBBSuperProperties(properties);

                    // Logs the raw is_new and its Java type next to the parsed flag, to show why a
                    // register event was sent or skipped.
                    SDKLog.e("ChannelInterface", "loginRecord register event check: isNewUser=" + isNewUser
                            + ", rawIsNew=" + isNewObject + ", rawIsNewType=" + getValueType(isNewObject)
                            + ", userId=" + userId + ", openId=" + openId + ", accountCtime=" + bambooAccountCtime
                            + ", accountActiveTime=" + accountCreateTimeMs);

                    // The register event goes out only for new users, while the login event below
                    // is sent for every successful record.
                    if (isNewUser) {
                        SDKLog.e("ChannelInterface", "loginRecord send event: bamboo_account_register, properties=" + properties);
                        BambooAnalytics.get().taEvent("bamboo_account_register", properties);
                        if (!bambooAccountCtime.isEmpty()) {
                            SPHelper.save("bamboo_account_ctime", bambooAccountCtime);
                        }
                        // Passes bamboo_account_ctime to taUserSetOnce even when empty, so the
                        // value may be "".
                        BambooAnalytics.get().taUserSetOnce(new JSONObject().put("bamboo_account_ctime", bambooAccountCtime));
                    } else {
                        SDKLog.e("ChannelInterface", "loginRecord skip event: bamboo_account_register, reason=isNewUser=false");
                    }
                    // 不論新舊帳號，都要送 login 事件
                    BambooAnalytics.get().taEvent("bamboo_account_login", properties);

                    // The third constructor argument is always false on this path.
                    BambooUserInfo bambooUserInfo = new BambooUserInfo(
                            userId,
                            isNewUser,
                            false,
                            token,
                            extra,
                            openId,
                            channelUserId,
                            isWhite
                    );
                    // Stored on Sdk before the listener runs; preOrder treats a null here as not
                    // logged in.
                    Sdk.getInstance().bambooUserInfo = bambooUserInfo;
                    listener.onComplete(bambooUserInfo);
                } catch (JSONException e) {
                    // Only JSON errors are caught here; they are reported as code -1 with the
                    // parser's message.
                    e.printStackTrace();
                    SDKLog.e("ChannelInterface", "loginRecord JSONException: " + e.getMessage());
                    listener.onError(-1, e.getMessage());
                }
            }

            @Override
            public void onFail(int errCode, String message) {
                SDKLog.e("ChannelInterface", "loginRecord http onFail: " + errCode + " " + message);
                // Forwards the HTTP code and message unchanged; Sdk's bambooUserInfo keeps
                // whatever value it had before.
                listener.onError(errCode, message);
            }
        });
    }

    /**
     * Used only for logging: Java null means the key was absent, JSONObject.NULL means an explicit
     * JSON null, and otherwise the class name such as "Boolean" or "String".
     */
    private String getValueType(Object value) {
        if (value == null) {
            return "null";
        }
        if (value == JSONObject.NULL) {
            return "JSONObject.NULL";
        }
        return value.getClass().getSimpleName();
    }

    public void preOrder(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo, HashMap<String, String> params, WelneViaListener<JSONHelper> listener) {
        // With no login record, it starts a login with an empty channel and type -1, reports an
        // error to the listener and places no order.
        if (Sdk.getInstance().bambooUserInfo == null) {
            login(activity, "", -1);
            listener.onError(-1, activity.getString(R.string.bamboo_core_sdk_user_empty));
            return;
        }
        // Shown here and hidden in both callbacks, so every response closes the loading window.
        Sdk.getInstance().getGameWindowManager().showLoading(activity);

        HttpClient.preOrder(orderInfo, roleInfo, params, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Sdk.getInstance().getGameWindowManager().hideLoading();
                // Only the response's "data" object is handed to the listener.
                JSONHelper jsonHelper = new JSONHelper(data).getJSONObject("data");
                // Exceptions thrown by the listener are caught and printed so they do not escape
                // the HTTP callback.
                try {
                    listener.onComplete(jsonHelper);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int errCode, String message) {
                SDKLog.d("ChannelInterface", "onFail: " + message);
                Sdk.getInstance().getGameWindowManager().hideLoading();

                if (listener != null)
                    listener.onError(errCode, message);
            }
        });
    }

    /**
     * 发送埋点事件
     *
     * @param eventName 事件名称
     * @param jsonObject 事件参数（JSONHelper 实例）
     */
    public void sendEvent(String eventName, JSONHelper jsonObject) {
        // Unwraps the helper's JSONObject; jsonObject itself must not be null.
        BambooAnalytics.get().taEvent(eventName, jsonObject.jsonObject());
    }


    /**
     * 执行切换语言
     *
     * @param activity act
     * @param language 语言
     */
    public void setLanguage(Activity activity, String language) {
    }

    /**
     * 角色选择或角色信息变更上报
     *
     * @param activity 容器 activity
     * @param roleInfo 角色信息
     * @param type     上报类型
     */
    public void setRoleInfo(Activity activity, RoleInfo roleInfo, int type) {

    }

    /**
     * 玩家分享
     *
     * @param activity act
     */
    public void shared(Activity activity, SharedContent content, SharedCallback callback) {
    }

    /**
     * 显示游戏用户协议
     *
     * @param activity act
     */
    public abstract void acceptAgreement(Activity activity);

    /**
     * 升级成正式账号
     *
     * @param activity act
     */
    public void guestUpgrade(Activity activity) {
    }

    /**
     * No-op by default; channels that report QUERY_SKU_DETAIL as supported override it.
     */
    public void querySkuDetail(String[] skuIds, int payType) {}

    /**
     * Method names that can be passed to invoke; the base invoke handles none of them.
     */
    public static class InvokeName {
        public static final String ACTION_APP_DETAIL = "ACTION_APP_DETAIL";
        public static final String ACTION_APP_UPDATE = "ACTION_APP_UPDATE";
        public static final String ACTION_STORE_COMMENT = "ACTION_STORE_COMMENT";
        public static final String ACTION_SPLASH_BITMAP = "ACTION_SPLASH_BITMAP";
        public static final String ACTION_CONSUME_ORDER = "ACTION_CONSUME_ORDER";
        /* 获取渠道扩展信息 */
        public static final String ACTION_GET_EXTEND = "ACTION_GET_EXTEND";
    }

    /**
     * Called with onExit when play has ended and no valid activity is available for the dialog; it
     * is also handed to the game window manager's dialog.
     */
    public interface AntiAddictionCallback {
        void onExit();
    }
}
