/*
 * Runs the cloud side's requests against the local SDK and sends the results back. Text from the
 * channel is parsed in receive and moved to the main thread, where handle switches on "type" and
 * calls Sdk, BambooAnalytics or the advert adapter with values read from "params". Results come
 * back asynchronously through ForwardCallback, which turns each WelneVia callback into a
 * ClientSender reply and also tells the manager's listeners. handle reads and writes shared
 * manager state: it stores the last order and role in CloudGameManager so that the pay callback
 * can find the game's extra.
 */
package com.welnevia.cloud.client;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welnevia.AdvertInterface;
import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.Type;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.log.SDKLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client (local) side's receiver. Each request the cloud side's CloudSender sends ({"type","params"}) is run
 * with the local SDK on the main thread, and its result goes back through the ClientSender.
 * <p>
 * Local results arrive at WelneVia, which hands them to one registered Callback. This receiver registers its own
 * Callback, which sends each result to the cloud side and also tells the host's listeners (initListener,
 * agreementListener, payListener of CloudGameManager). It registers at once when the host started the client
 * with BambooMicro.init (an InitListener is set, and init's result must reach it); otherwise at the first request
 * from the cloud side, so a run that never serves the cloud side keeps the game's own Callback.
 */
public class ClientReceiver implements CloudGameManager.Receiver {

    private static final String TAG = "ClientReceiver";
    private final CloudGameChannel mCloudGameChannel;
    private final ClientSender mSender;
    /**
     * Bound to the main looper, so posts run on the main thread whichever thread builds this
     * receiver.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes sure ForwardCallback is set only once per receiver. Both the constructor and handle
     * call registerCallback, so the guard stops a second Callback from replacing the first.
     */
    private boolean mCallbackRegistered;

    /**
     * Answers through the manager's ClientSender when it has one (CloudGameManager.init builds it just before
     * this receiver), else through a new one on the same channel.
     */
    public ClientReceiver(CloudGameChannel cloudGameChannel) {
        mCloudGameChannel = cloudGameChannel;
        // Reusing the manager's own ClientSender keeps one properties field: sendProperties stores
        // them in the instance that answers CloudGameManager.getProperties. A separate sender
        // would hold its own copy, and the manager would not see it.
        CloudGameManager.Sender sender = CloudGameManager.get().getSender();
        mSender = sender instanceof ClientSender ? (ClientSender) sender : new ClientSender(cloudGameChannel);
        // Every incoming message goes through receive from here on, on whatever thread the channel
        // delivers it.
        mCloudGameChannel.onReceive(this::receive);
        if (CloudGameManager.get().initListener != null) {
            registerCallback();
        }
    }

    public void receive(String jsonString) {
        // Null or empty text is dropped with no reply.
        if (TextUtils.isEmpty(jsonString)) {
            SDKLog.e(TAG, "receive: params is empty");
            return;
        }
        final JSONObject jsonObject;
        try {
            // Text that is not a JSON object is also dropped with no reply, so the cloud side gets
            // no answer for it.
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            SDKLog.e(TAG, "receive: not JSON: " + jsonString);
            return;
        }
        // SDK calls may show UI, so they run on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            handle(jsonObject);
        } else {
            mMainHandler.post(() -> handle(jsonObject));
        }
    }

    private void handle(JSONObject jsonObject) {
        // optString gives "" for a missing type, so the switch never sees null; "" matches no case
        // and ends in default.
        String type = jsonObject.optString("type");
        JSONObject params = jsonObject.optJSONObject("params");
        // A missing params becomes an empty object, so each opt read below gets its default: 0,
        // "", or true for isPop.
        if (params == null) {
            params = new JSONObject();
        }
        // This runs before the switch, so any message sets ForwardCallback on WelneVia, even one
        // that ends in default.
        registerCallback();
        Activity activity = Common.get().getActivityManager().getValidActivity(null);
        try {
            switch (type) {
                case Type.Fun.LOGIN: {
                    if (activity == null) {
                        // Requests that have a reply message answer the missing activity with a
                        // failure of code -1, so the cloud side is not left waiting. Requests with
                        // no reply, such as USER_CENTER, only log it.
                        mSender.sendFail(type, -1, noActivity(type));
                        break;
                    }
                    Sdk.getInstance().loginWithType(activity, params.optInt("type"));
                    break;
                }
                case Type.Fun.LOGOUT: {
                    if (activity == null) {
                        mSender.sendFail(type, -1, noActivity(type));
                        break;
                    }
                    // isPop defaults to true, so params {} takes the popup logout,
                    // logout(activity, true, true).
                    if (params.optBoolean("isPop", true)) {
                        Sdk.getInstance().logout(activity, true, true);
                    } else {
                        Sdk.getInstance().logoutWithoutPop(activity);
                    }
                    break;
                }
                case Type.Fun.PAY: {
                    // Order and role are read before the activity check, so even the failure reply
                    // can name the cpOrderId.
                    OrderInfo orderInfo = toOrderInfo(params.optJSONObject("order"));
                    RoleInfo roleInfo = toRoleInfo(params.optJSONObject("role"));
                    if (activity == null) {
                        mSender.sendPayFail(orderInfo.getCpOrderId(), -1, noActivity(type));
                        break;
                    }
                    // Stored before pay starts, so onPaySuccess can read this order's extra. Each
                    // PAY request replaces the previous order.
                    CloudGameManager.get().mOrderInfo = orderInfo;
                    CloudGameManager.get().mRoleInfo = roleInfo;
                    Sdk.getInstance().pay(activity, orderInfo, roleInfo);
                    break;
                }
                case Type.Fun.EXIT: {
                    if (activity == null) {
                        mSender.sendFail(type, -1, noActivity(type));
                        break;
                    }
                    Sdk.getInstance().exit(activity);
                    break;
                }
                case Type.Fun.GET_EXTEND: {
                    String modName = params.optString("modName");
                    if (activity == null) {
                        mSender.sendExtendFail(modName, noActivity(type));
                        break;
                    }
                    // The request names the module only, so the default value is empty.
                    Sdk.getInstance().getExtend(activity, modName, "");
                    break;
                }
                case Type.Fun.DEVICE_NOTCH: {
                    if (activity == null) {
                        mSender.sendFail(type, -1, noActivity(type));
                        break;
                    }
                    Sdk.getInstance().deviceNotch(activity);
                    break;
                }
                case Type.Fun.USER_CENTER: {
                    // These calls have no reply message, so a missing activity is only logged.
                    if (activity != null) Sdk.getInstance().userCenter(activity);
                    else SDKLog.e(TAG, noActivity(type));
                    break;
                }
                case Type.Fun.CUSTOM_SERVER: {
                    if (activity != null) Sdk.getInstance().customServer(activity);
                    else SDKLog.e(TAG, noActivity(type));
                    break;
                }
                case Type.Fun.APP_STORE_COMMENT: {
                    if (activity != null) Sdk.getInstance().appStoreComment(activity);
                    else SDKLog.e(TAG, noActivity(type));
                    break;
                }
                case Type.Fun.OPEN_APP_STORE: {
                    if (activity != null) Sdk.getInstance().openAppStore(activity);
                    else SDKLog.e(TAG, noActivity(type));
                    break;
                }
                case Type.Fun.OPEN_PAGE: {
                    if (activity != null) Sdk.getInstance().openPage(activity, params.optInt("tp"), params.optString("url"));
                    else SDKLog.e(TAG, noActivity(type));
                    break;
                }
                case Type.Fun.SET_ROLE_INFO: {
                    RoleInfo roleInfo = toRoleInfo(params.optJSONObject("role"));
                    // The role is stored even when there is no activity to pass it to the SDK.
                    CloudGameManager.get().mRoleInfo = roleInfo;
                    if (activity != null) Sdk.getInstance().setRoleInfo(activity, roleInfo, params.optInt("tp"));
                    else SDKLog.e(TAG, noActivity(type));
                    break;
                }
                case Type.Fun.SHOW_NOTIFICATION: {
                    JSONObject notify = params.optJSONObject("notify");
                    // Without a notify object nothing is shown, and nothing is sent back.
                    if (notify == null) {
                        SDKLog.e(TAG, "SHOW_NOTIFICATION without notify");
                        break;
                    }
                    if (activity != null) {
                        Sdk.getInstance().showNotification(activity, notify.optInt("notifyId"), notify.optInt("delayed"),
                                notify.optString("largeIconPath"), notify.optString("title"), notify.optString("message"));
                    } else {
                        SDKLog.e(TAG, noActivity(type));
                    }
                    break;
                }
                case Type.Fun.CANCEL_NOTIFICATION: {
                    List<Integer> ids = new ArrayList<>();
                    JSONArray array = params.optJSONArray("notify_id");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            // getInt throws JSONException for an entry that is not a number, such
                            // as "x". The catch at the end of handle logs it, and no id is
                            // cancelled.
                            ids.add(array.getInt(i));
                        }
                    }
                    // The common context is preferred, so cancelling does not depend on a
                    // foreground activity; the activity is the fallback.
                    Sdk.getInstance().cancelNotification(Common.get().getContext() != null ? Common.get().getContext() : activity, ids);
                    break;
                }
                case Type.Fun.TA_EVENT: {
                    // Analytics calls need no activity, so they run even when none is found.
                    BambooAnalytics.get().taEvent(params.optString("eventName"), params.optJSONObject("properties"));
                    break;
                }
                case Type.Fun.SET_BB_SUPER_PROPERTIES: {
                    // The whole params object is taken as the super properties.
                    BambooAnalytics.get().setBBSuperProperties(params);
                    break;
                }
                case Type.Fun.TA_USER_SET:
                case Type.Fun.TA_USER_SET_ONCE:
                case Type.Fun.TA_USER_ADD:
                case Type.Fun.TA_USER_APPEND:
                case Type.Fun.TA_USER_UNIQ_APPEND:
                case Type.Fun.TA_USER_UNSET:
                case Type.Fun.TA_USER_DELETE:
                case Type.Fun.TA_LOGIN:
                case Type.Fun.TA_LOGOUT: {
                    taUser(type, params);
                    break;
                }
                default: {
                    // INITIATIVE_SENDER, OTHER and the like are not requests of the cloud side.
                    SDKLog.w(TAG, "receive: not a request: " + jsonObject);
                    break;
                }
            }
        } catch (Exception e) {
            SDKLog.e(TAG, "receive: " + type + " failed", e);
        }
    }

    /**
     * The analytics profile calls go to the advert pipeline; without it they are only logged.
     */
    private void taUser(String type, JSONObject params) throws JSONException {
        // Without an advert adapter the profile call is dropped after a warning.
        AdvertInterface advert = BambooAnalytics.get().getAdvertAdapter();
        if (advert == null) {
            SDKLog.w(TAG, type + ": no analytics pipeline");
            return;
        }
        switch (type) {
            case Type.Fun.TA_USER_SET:
                advert.taUserSet(params);
                break;
            case Type.Fun.TA_USER_SET_ONCE:
                advert.taUserSetOnce(params);
                break;
            case Type.Fun.TA_USER_ADD:
                advert.taUserAdd(params);
                break;
            case Type.Fun.TA_USER_APPEND:
                advert.taUserAppend(params);
                break;
            case Type.Fun.TA_USER_UNIQ_APPEND:
                advert.taUserUniqAppend(params);
                break;
            case Type.Fun.TA_USER_UNSET: {
                JSONArray sets = params.optJSONArray("sets");
                // A missing "sets" gives a zero-length array, so taUserUnSet still runs, with no
                // fields.
                String[] fields = new String[sets != null ? sets.length() : 0];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = sets.getString(i);
                }
                advert.taUserUnSet(fields);
                break;
            }
            case Type.Fun.TA_USER_DELETE:
                advert.taUserDelete();
                break;
            case Type.Fun.TA_LOGIN:
                // The key is "AccountId" with capitals; it reads "" when absent.
                advert.taLogin(params.optString("AccountId"));
                break;
            case Type.Fun.TA_LOGOUT:
                advert.taLogout();
                break;
        }
    }

    /**
     * Missing keys give "" or 0 through the opt reads; a null order gives an OrderInfo with no
     * setter called.
     */
    private OrderInfo toOrderInfo(JSONObject order) {
        OrderInfo orderInfo = new OrderInfo();
        if (order == null) {
            return orderInfo;
        }
        orderInfo.setCpOrderId(order.optString("cpOrderId"));
        orderInfo.setItemId(order.optString("itemId"));
        orderInfo.setItemName(order.optString("itemName"));
        orderInfo.setItemDesc(order.optString("itemDesc"));
        orderInfo.setCallBackUrl(order.optString("callBackUrl"));
        orderInfo.setMoney(order.optInt("money"));
        orderInfo.setCurrency(order.optString("currency"));
        orderInfo.setCoin(order.optInt("coin"));
        orderInfo.setNum(order.optInt("num"));
        orderInfo.setExtra(order.optString("extra"));
        orderInfo.setSign(order.optString("sign"));
        return orderInfo;
    }

    /**
     * Every role field is read as a string, so a numeric level such as 12 arrives as "12".
     */
    private RoleInfo toRoleInfo(JSONObject role) {
        RoleInfo roleInfo = new RoleInfo();
        if (role == null) {
            return roleInfo;
        }
        roleInfo.setServerId(role.optString("serverId"));
        roleInfo.setServerName(role.optString("serverName"));
        roleInfo.setRoleId(role.optString("roleId"));
        roleInfo.setRoleName(role.optString("roleName"));
        roleInfo.setRoleLevel(role.optString("roleLevel"));
        roleInfo.setVipLevel(role.optString("vipLevel"));
        roleInfo.setRolePower(role.optString("rolePower"));
        roleInfo.setServerArea(role.optString("serverArea"));
        roleInfo.setServerGroup(role.optString("serverGroup"));
        return roleInfo;
    }

    private static String noActivity(String type) {
        return type + ": no activity to run it in";
    }

    private void registerCallback() {
        if (mCallbackRegistered) {
            return;
        }
        mCallbackRegistered = true;
        // This replaces whatever Callback WelneVia held, such as the game's own, and nothing here
        // restores it.
        WelneVia.getInstance().setCallback(new ForwardCallback());
    }

    /**
     * Sends each local result to the cloud side, and tells the host's listeners where it set them.
     */
    private class ForwardCallback implements WelneVia.Callback {
        /**
         * Captures the manager once; the listeners themselves are read at each callback, so
         * listeners set later are still seen.
         */
        private final CloudGameManager manager = CloudGameManager.get();

        @Override
        public void onInitSuccess() {
            mSender.sendStated(Type.Fun.INIT, Type.Stated.SUCCESS);
            // The cloud side is told first, then the host's listener, if one is set.
            if (manager.initListener != null) manager.initListener.onSuccess();
        }

        @Override
        public void onInitFail(int code, String msg) {
            mSender.sendFail(Type.Fun.INIT, code, msg);
            if (manager.initListener != null) manager.initListener.onFail(code, msg);
        }

        @Override
        public void onAcceptAgreementComplete() {
            mSender.sendStated(Type.Fun.ACCEPT_AGREEMENT, Type.Stated.SUCCESS);
            // The agreement listener gets null as its completion value.
            if (manager.agreementListener != null) manager.agreementListener.onComplete(null);
        }

        @Override
        public void onAcceptAgreementFail(int code, String msg) {
            mSender.sendFail(Type.Fun.ACCEPT_AGREEMENT, code, msg);
            if (manager.agreementListener != null) manager.agreementListener.onError(code, msg);
        }

        @Override
        public void onLoginSuccess(UserInfo userInfo) {
            mSender.sendLoginSuccess(userInfo);
        }

        @Override
        public void onLoginCancel() {
            mSender.sendStated(Type.Fun.LOGIN, Type.Stated.CANCEL);
        }

        @Override
        public void onLoginFail(int code, String msg) {
            mSender.sendFail(Type.Fun.LOGIN, code, msg);
        }

        @Override
        public void onLogoutSuccess() {
            mSender.sendStated(Type.Fun.LOGOUT, Type.Stated.SUCCESS);
        }

        @Override
        public void onLogoutFail(int code, String msg) {
            mSender.sendFail(Type.Fun.LOGOUT, code, msg);
        }

        /**
         * The host's PayListener gets the sub channel (app_config channel, as sent with each order), the
         * game's data of the order (its extra) and this device's id.
         */
        @Override
        public void onPaySuccess(String orderId, String cpOrderId, String extra) {
            mSender.sendPaySuccess(orderId, cpOrderId, extra);
            if (manager.payListener != null) {
                // Prefers the extra of the order stored by the last PAY request. For example, an
                // order sent with extra "a" whose result reports extra "b" gives the host "a".
                // With no stored order, the result's own extra is used.
                String cpData = manager.mOrderInfo != null ? manager.mOrderInfo.getExtra() : extra;
                manager.payListener.onSuccess(AppConfig.getInstance().getChannel(), cpData, DeviceInfo.getDeviceId());
            }
        }

        @Override
        public void onPayCancel(String cpOrderId) {
            mSender.sendPayCancel(cpOrderId);
            if (manager.payListener != null) manager.payListener.onCancel();
        }

        @Override
        public void onPayFail(String cpOrderId, int code, String msg) {
            mSender.sendPayFail(cpOrderId, code, msg);
            // The pay listener's failure call takes no code or message; those go only to the cloud
            // side.
            if (manager.payListener != null) manager.payListener.onFiled();
        }

        @Override
        public void onExitSuccess() {
            mSender.sendStated(Type.Fun.EXIT, Type.Stated.SUCCESS);
        }

        @Override
        public void onExitFail(int code, String msg) {
            mSender.sendFail(Type.Fun.EXIT, code, msg);
        }

        @Override
        public void onExtendSuccess(String modName, String infoJson) {
            mSender.sendExtendSuccess(modName, infoJson);
        }

        @Override
        public void onExtendFail(String modName, String msg) {
            mSender.sendExtendFail(modName, msg);
        }

        @Override
        public void onNotchSuccess(boolean hasNotch, int top, int bottom, int left, int right) {
            mSender.sendNotchSuccess(hasNotch, top, bottom, left, right);
        }

        /**
         * The cloud side reads a notch failure's text from error.msg; the notch result has no code.
         */
        @Override
        public void onNotchFail(String msg, String data) {
            mSender.sendFail(Type.Fun.DEVICE_NOTCH, -1, msg);
        }

        @Override
        public void onNotificationClick(String notifyId, Map data) {
            mSender.sendNotificationClick(notifyId, data);
        }

        @Override
        public void onPushToken(String token) {
            mSender.sendPushToken(token);
        }

        /**
         * The "Referrer" data is this device's analytics start-up properties (source channel, channel, CPS
         * fields, distinct id); they go to the cloud side as its properties. Other advert data has no message.
         */
        @Override
        public void onAdvertData(String key, String json) {
            // Only the "Referrer" key is forwarded; any other key is logged and stops here.
            if (!"Referrer".equals(key)) {
                SDKLog.d(TAG, "advert data " + key + " is not sent to the cloud side");
                return;
            }
            try {
                // sendProperties also stores these properties in the sender for getProperties.
                mSender.sendProperties(new JSONObject(json));
            } catch (JSONException e) {
                SDKLog.e(TAG, "Referrer data is not a JSON object: " + json);
            }
        }

        @Override
        public void onStorage(String key, String value) {
            SDKLog.d(TAG, "storage result " + key + " has no cloud message");
        }

        @Override
        public void onFunctionResult(String function, int code, String msg) {
            SDKLog.d(TAG, function + " result has no cloud message");
        }
    }
}
