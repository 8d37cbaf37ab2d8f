/*
 * Builds the JSON replies and the client's own news messages, and writes each one to the channel
 * as text. Replies start from putStated, which gives {"type","stated"}; putError, putPayOrder or a
 * "params" object is then added as each result needs. News messages start from putParams with type
 * INITIATIVE_SENDER and a numeric code. sendMessage is the only path to the channel. A false
 * return or an exception there is only logged, so a failed send never reaches the caller. The
 * Sender request methods only log, while the getters answer from local helpers and the properties
 * field.
 */
package com.welnevia.cloud.client;

import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.Type;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.log.SDKLog;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client (local) side's sender. It answers the cloud side's requests with the results of the local SDK, in
 * the shapes CloudReceive parses: {"type":T,"stated":0|1|2,...}, with "error":{code,msg} on failure; and it sends
 * the client's own news (notification click, push token, properties) as INITIATIVE_SENDER.
 * <p>
 * The Sender requests (login, pay, ...) go from the cloud side to this side only, so here they send nothing and
 * are logged; the value getters answer from this device.
 */
public class ClientSender implements CloudGameManager.Sender {
    private static final String TAG = "ClientSender";
    /**
     * The channel every message is written to; it is set once by the constructor.
     */
    public CloudGameChannel mCloudGameChannel;
    /**
     * The properties last sent with INITIATIVE_SENDER code 3; getProperties returns them, "" before any.
     */
    private String properties;

    public ClientSender(CloudGameChannel cloudGameChannel) {
        mCloudGameChannel = cloudGameChannel;
    }

    // ==================== Replies to the cloud side ====================

    /**
     * {"type":type,"stated":stated}, for a success (0) or cancel (1) that carries no data.
     */
    public void sendStated(String type, int stated) {
        // No error and no params are added; the cloud side reads only type and stated.
        sendMessage(putStated(type, stated));
    }

    /**
     * {"type":type,"stated":2,"error":{"code":code,"msg":msg}}
     */
    public void sendFail(String type, int code, String msg) {
        // The error object is added after stated is set, giving for example
        // {"type":T,"stated":2,"error":{"code":-1,"msg":"..."}}.
        JSONObject json = putStated(type, Type.Stated.FAILED);
        putError(json, code, msg);
        sendMessage(json);
    }

    /**
     * Every field goes as a value (never absent), since CloudReceive reads them in order and stops at the first
     * missing one.
     */
    public void sendLoginSuccess(UserInfo userInfo) {
        try {
            JSONObject params = new JSONObject();
            // isGuest and realAuth are put as the getters return them, without the valueOf
            // defaulting used for the strings.
            params.put("isGuest", userInfo.getIsGuest());
            params.put("realAuth", userInfo.getRealAuth());
            // valueOf turns a null string into "", so the key is still present.
            params.put("accountType", valueOf(userInfo.getAccountType()));
            params.put("userID", valueOf(userInfo.getUserID()));
            params.put("openId", valueOf(userInfo.getOpenId()));
            params.put("token", valueOf(userInfo.getToken()));
            params.put("mobile", valueOf(userInfo.getMobile()));
            params.put("mobileAccount", valueOf(userInfo.getMobileAccount()));
            params.put("deviceId", valueOf(userInfo.getDeviceId()));
            params.put("userName", valueOf(userInfo.getUserName()));
            params.put("extra", valueOf(userInfo.getExtra()));
            params.put("channelUserId", valueOf(userInfo.getChannelUserId()));
            // A null isNew is sent as false, not left out.
            params.put("isNew", Boolean.TRUE.equals(userInfo.isNew()));
            JSONObject json = putStated(Type.Fun.LOGIN, Type.Stated.SUCCESS);
            json.put("params", params);
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order fields of a successful payment go at the top level of the message.
     */
    public void sendPaySuccess(String orderId, String cpOrderId, String extra) {
        try {
            // Unlike the other pay replies, order_id, cp_order_id and extra sit beside type and
            // stated, not inside params.
            JSONObject json = putStated(Type.Fun.PAY, Type.Stated.SUCCESS);
            json.put("order_id", valueOf(orderId));
            json.put("cp_order_id", valueOf(cpOrderId));
            json.put("extra", valueOf(extra));
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendPayCancel(String cpOrderId) {
        // The result is {"type":PAY,"stated":1,"params":{"cpOrderID":...}}.
        sendMessage(putPayOrder(putStated(Type.Fun.PAY, Type.Stated.CANCEL), cpOrderId));
    }

    public void sendPayFail(String cpOrderId, int code, String msg) {
        JSONObject json = putPayOrder(putStated(Type.Fun.PAY, Type.Stated.FAILED), cpOrderId);
        putError(json, code, msg);
        sendMessage(json);
    }

    /**
     * CloudReceive takes the info as a JSON object; info that is not one is sent as a failure saying so.
     */
    public void sendExtendSuccess(String modName, String infoJson) {
        JSONObject info;
        try {
            // catch Exception covers both a null infoJson and text that is not an object, such as
            // "[1]"; either case becomes an extend failure.
            info = new JSONObject(infoJson);
        } catch (Exception e) {
            sendExtendFail(modName, "extend info is not a JSON object: " + infoJson);
            // Returning here stops a success from also being sent, so each call sends exactly one
            // message.
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("modName", valueOf(modName));
            params.put("info", info);
            JSONObject json = putStated(Type.Fun.GET_EXTEND, Type.Stated.SUCCESS);
            json.put("params", params);
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed extend carries its text in params.message.
     */
    public void sendExtendFail(String modName, String msg) {
        try {
            JSONObject params = new JSONObject();
            params.put("modName", valueOf(modName));
            params.put("message", valueOf(msg));
            JSONObject json = putStated(Type.Fun.GET_EXTEND, Type.Stated.FAILED);
            json.put("params", params);
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendNotchSuccess(boolean hasNotch, int top, int bottom, int left, int right) {
        try {
            JSONObject params = new JSONObject();
            params.put("hasNotch", hasNotch);
            params.put("top", top);
            params.put("bottom", bottom);
            params.put("left", left);
            params.put("right", right);
            JSONObject json = putStated(Type.Fun.DEVICE_NOTCH, Type.Stated.SUCCESS);
            json.put("params", params);
            sendMessage(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==================== Client news (INITIATIVE_SENDER) ====================

    /**
     * Code 1: a notification on this device was tapped. Each data value is sent as given; a missing map is sent
     * as an empty object.
     */
    public void sendNotificationClick(String notifyId, Map data) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", Type.Code.NOTIFY_CLICK);
            params.put("notifyId", valueOf(notifyId));
            // A null map is sent as {}, so the cloud side always finds a data object.
            params.put("data", data != null ? new JSONObject(data) : new JSONObject());
            sendMessage(putParams(Type.Fun.INITIATIVE_SENDER, params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 2: this device's push token.
     */
    public void sendPushToken(String token) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", Type.Code.NOTIFY_TOKEN);
            params.put("notifyToken", valueOf(token));
            sendMessage(putParams(Type.Fun.INITIATIVE_SENDER, params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 3: this device's properties, kept for getProperties.
     */
    public void sendProperties(JSONObject properties) {
        try {
            JSONObject params = new JSONObject();
            params.put("code", Type.Code.GET_PROPERTIES);
            params.put("properties", properties);
            // The text is stored before the send, so getProperties returns it even when onSend
            // fails.
            this.properties = properties.toString();
            sendMessage(putParams(Type.Fun.INITIATIVE_SENDER, params));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ==================== Sender: requests of the cloud side ====================

    @Override
    public void init() {
        // Each request method only logs through notSent and sends nothing.
        notSent(Type.Fun.INIT);
    }

    @Override
    public void acceptAgreement(boolean isAccept) {
        notSent(Type.Fun.ACCEPT_AGREEMENT);
    }

    @Override
    public void login(int scene) {
        notSent(Type.Fun.LOGIN);
    }

    @Override
    public void logout(boolean isPop) {
        notSent(Type.Fun.LOGOUT);
    }

    @Override
    public void pay(OrderInfo orderInfo, RoleInfo roleInfo) {
        notSent(Type.Fun.PAY);
    }

    @Override
    public void exit() {
        notSent(Type.Fun.EXIT);
    }

    @Override
    public void userCenter() {
        notSent(Type.Fun.USER_CENTER);
    }

    @Override
    public void customServer() {
        notSent(Type.Fun.CUSTOM_SERVER);
    }

    @Override
    public void appStoreComment() {
        notSent(Type.Fun.APP_STORE_COMMENT);
    }

    @Override
    public void openAppStore() {
        notSent(Type.Fun.OPEN_APP_STORE);
    }

    @Override
    public void openPage(int type, String url) {
        notSent(Type.Fun.OPEN_PAGE);
    }

    @Override
    public void setRoleInfo(RoleInfo roleInfo, int type) {
        notSent(Type.Fun.SET_ROLE_INFO);
    }

    @Override
    public void getExtend(String modName) {
        notSent(Type.Fun.GET_EXTEND);
    }

    @Override
    public void getDeviceNotch() {
        notSent(Type.Fun.DEVICE_NOTCH);
    }

    @Override
    public void showNotification(int notifyId, int delayed, String contentTitle, String contentText, String targetUrl) {
        notSent(Type.Fun.SHOW_NOTIFICATION);
    }

    @Override
    public void cancelNotification(List<Integer> notifyIds) {
        notSent(Type.Fun.CANCEL_NOTIFICATION);
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        notSent(Type.Fun.TA_EVENT);
    }

    @Override
    public void taUserSet(JSONObject properties) {
        notSent(Type.Fun.TA_USER_SET);
    }

    @Override
    public void taUserUnSet(String[] properties) {
        notSent(Type.Fun.TA_USER_UNSET);
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        notSent(Type.Fun.TA_USER_SET_ONCE);
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        notSent(Type.Fun.TA_USER_ADD);
    }

    @Override
    public void taUserAppend(JSONObject properties) {
        notSent(Type.Fun.TA_USER_APPEND);
    }

    @Override
    public void taUserUniqAppend(JSONObject properties) {
        notSent(Type.Fun.TA_USER_UNIQ_APPEND);
    }

    @Override
    public void taUserDelete() {
        notSent(Type.Fun.TA_USER_DELETE);
    }

    @Override
    public void taLogin(String accountId) {
        notSent(Type.Fun.TA_LOGIN);
    }

    @Override
    public void taLogout() {
        notSent(Type.Fun.TA_LOGOUT);
    }

    @Override
    public int getDeviceLevel() {
        return DeviceHelper.judgeDeviceLevel();
    }

    @Override
    public String getAppId() {
        return AppConfig.getInstance().getAppId();
    }

    @Override
    public int getProcessMemory() {
        return DeviceHelper.getProcessMemory();
    }

    @Override
    public String getProperties() {
        // Before any sendProperties call the field is null, and the answer is "".
        return properties != null ? properties : "";
    }

    @Override
    public void setBBSuperProperties(JSONObject properties) {
        notSent(Type.Fun.SET_BB_SUPER_PROPERTIES);
    }

    // ==================== Helpers ====================

    private void notSent(String type) {
        SDKLog.w(TAG, type + " is a request of the cloud side; the client side does not send it");
    }

    private void sendMessage(JSONObject json) {
        // The whole message goes as one JSON string, which is the form receive parses on the other
        // side.
        String message = json.toString();
        SDKLog.i(TAG, "sendMessage:" + message);
        try {
            // A false return is only logged; nothing retries the send.
            boolean isSuccess = mCloudGameChannel.onSend(message);
            if (!isSuccess) {
                SDKLog.e(TAG, "数据发送失败：" + message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base of every reply; the failure and pay helpers add their fields to the object returned
     * here.
     */
    private JSONObject putStated(String type, int stated) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("stated", stated);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * News messages carry no stated, only type and params, and the code inside params tells them
     * apart.
     */
    private JSONObject putParams(String type, JSONObject params) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            jsonObject.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The msg is defaulted to "", so the cloud side always finds both code and msg.
     */
    private void putError(JSONObject json, int code, String msg) {
        try {
            JSONObject error = new JSONObject();
            error.put("code", code);
            error.put("msg", valueOf(msg));
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled or failed payment names its order in params.cpOrderID.
     */
    private JSONObject putPayOrder(JSONObject json, String cpOrderId) {
        try {
            JSONObject params = new JSONObject();
            params.put("cpOrderID", valueOf(cpOrderId));
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Shared null guard: a null becomes "", so fields are never left out of a message.
     */
    private static String valueOf(String value) {
        return value != null ? value : "";
    }
}
