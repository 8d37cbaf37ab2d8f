/*
 * Turns SDK requests into JSON messages of the form {"type":..., "params":...} and sends them
 * through a CloudGameChannel; results come back as messages handled by CloudReceive. Some calls
 * are answered locally without a message: init and acceptAgreement report success to WelneVia at
 * once, getDeviceLevel and getAppId return constants, getProcessMemory asks ActivityManager, and
 * getProperties reads the value cached in CloudReceive. isInvokeLogin is set by login and reset by
 * acceptAgreement, and CloudReceive reads it when answering a login-status query.
 */
package com.welnevia.cloud.cloud;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.welnevia.WelneVia;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.Common;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.util.log.SDKLog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSender implements CloudGameManager.Sender {
    private static final String TAG = "CloudSender";
    private final WelneVia welneVia = WelneVia.getInstance();
    public CloudGameChannel mCloudGameChannel;
    /**
     * Package-private so CloudReceive.other can read it; true once login has been called, false
     * again after acceptAgreement.
     */
    boolean isInvokeLogin;

    public CloudSender(CloudGameChannel cloudGameChannel) {
        mCloudGameChannel = cloudGameChannel;
    }

    //初始化
    @Override
    public void init() {
        // No message is sent; initialization is reported as successful immediately.
        welneVia.initSuccess();
    }

    //接受用户协议
    @Override
    public void acceptAgreement(boolean isAccept) {
        // Reset so a login-status query reports not logged in until login is called again;
        // completion is reported locally with no channel message.
        isInvokeLogin = false;
        welneVia.acceptAgreementComplete();
    }

    //登录
    @Override
    public void login(int scene) {
        isInvokeLogin = true;
        JSONHelper jsonHelper = new JSONHelper();
        // The scene goes under "type" inside params, separate from the envelope type: login(2)
        // sends {"type":"LOGIN","params":{"type":2}}.
        jsonHelper.put("type", scene);
        sendMessage(putType("LOGIN", jsonHelper.jsonObject()));
    }

    //登出
    @Override
    public void logout(boolean isPop) {
        JSONObject json = new JSONObject();
        try {
            json.put("isPop", isPop);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendMessage(putType("LOGOUT", json));
    }


    //支付
    @Override
    public void pay(OrderInfo orderInfo, RoleInfo roleInfo) {
        String msg = "";
        // Missing order or role data is reported straight to WelneVia with an empty cp order id
        // and code -1, and nothing is sent.
        if (orderInfo == null) {
            msg = "订单数据为空";
            welneVia.payFail("", -1, msg);
            return;
        }
        if (roleInfo == null) {
            msg = "角色数据为空";
            welneVia.payFail("", -1, msg);
            return;
        }
        try {
            JSONObject order = new JSONObject();
            order.put("cpOrderId", orderInfo.getCpOrderId());
            order.put("itemId", orderInfo.getItemId());
            order.put("itemName", orderInfo.getItemName());
            order.put("itemDesc", orderInfo.getItemDesc());
            order.put("callBackUrl", orderInfo.getCallBackUrl());
            order.put("money", orderInfo.getMoney());
            order.put("currency", orderInfo.getCurrency());
            order.put("coin", orderInfo.getCoin());
            order.put("num", orderInfo.getNum());
            order.put("extra", orderInfo.getExtra());
            order.put("sign", orderInfo.getSign());

            JSONObject role = new JSONObject();
            role.put("serverId", roleInfo.getServerId());
            role.put("serverName", roleInfo.getServerName());
            role.put("roleId", roleInfo.getRoleId());
            role.put("roleName", roleInfo.getRoleName());
            role.put("roleLevel", roleInfo.getRoleLevel());
            role.put("vipLevel", roleInfo.getVipLevel());
            role.put("rolePower", roleInfo.getRolePower());
            role.put("serverArea", roleInfo.getServerArea());
            role.put("serverGroup", roleInfo.getServerGroup());

            JSONObject json = new JSONObject();
            json.put("order", order);
            json.put("role", role);

            sendMessage(putType("PAY", json));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //退出
    @Override
    public void exit() {
        // With null params the message is only {"type":"EXIT"}; the outcome arrives later as an
        // EXIT message in CloudReceive.
        sendMessage(putType("EXIT", null));
    }

    //用户中心
    @Override
    public void userCenter() {
        sendMessage(putType("USER_CENTER", null));
    }

    //客服中心
    @Override
    public void customServer() {
        sendMessage(putType("CUSTOM_SERVER", null));
    }

    //评论
    @Override
    public void appStoreComment() {
        sendMessage(putType("APP_STORE_COMMENT", null));
    }

    //跳转商店
    @Override
    public void openAppStore() {
        sendMessage(putType("OPEN_APP_STORE", null));
    }

    //跳转三方链接
    @Override
    public void openPage(int type, String url) {
        JSONObject json = new JSONObject();
        try {
            // The page type travels under the short key "tp", next to the url.
            json.put("tp", type);
            json.put("url", url);
            sendMessage(putType("OPEN_PAGE", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //设置角色信息
    @Override
    public void setRoleInfo(RoleInfo roleInfo, int type) {

        // No null check here, unlike pay: a null roleInfo throws inside the try and is caught, so
        // nothing is sent.
        try {
            JSONObject role = new JSONObject();
            role.put("serverId", roleInfo.getServerId());
            role.put("serverName", roleInfo.getServerName());
            role.put("roleId", roleInfo.getRoleId());
            role.put("roleName", roleInfo.getRoleName());
            role.put("roleLevel", roleInfo.getRoleLevel());
            role.put("vipLevel", roleInfo.getVipLevel());
            role.put("rolePower", roleInfo.getRolePower());
            role.put("serverArea", roleInfo.getServerArea());
            role.put("serverGroup", roleInfo.getServerGroup());

            JSONObject json = new JSONObject();
            json.put("role", role);
            json.put("tp", type);

            sendMessage(putType("SET_ROLE_INFO", json));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取扩展
    @Override
    public void getExtend(String modName) {
        try {
            JSONObject json = new JSONObject();
            json.put("modName", modName);
            sendMessage(putType("GET_EXTEND", json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //获取刘海屏信息
    @Override
    public void getDeviceNotch() {
        sendMessage(putType("DEVICE_NOTCH", null));
    }

    //通知相关
    @Override
    public void showNotification(int notifyId, int delayed, String contentTitle, String contentText, String targetUrl) {
        try {
            // The fields are nested one level deeper, under params.notify.
            JSONObject messageJson = new JSONObject();
            messageJson.put("notifyId", notifyId);
            messageJson.put("delayed", delayed);
            messageJson.put("largeIconPath", contentTitle);
            messageJson.put("title", contentText);
            messageJson.put("message", targetUrl);
            JSONObject json = new JSONObject();
            json.put("notify", messageJson);
            sendMessage(putType("SHOW_NOTIFICATION", json));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void cancelNotification(List<Integer> notifyIds) {
        try {
            JSONObject messageJson = new JSONObject();
            // The list becomes a JSON array, e.g. [3, 7] is sent as {"notify_id":[3,7]} in params.
            messageJson.put("notify_id", new JSONArray(notifyIds));
            sendMessage(putType("CANCEL_NOTIFICATION", messageJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        try {
            JSONObject json = new JSONObject();
            json.put("eventName", eventName);
            json.put("properties", properties);
            sendMessage(putType("TA_EVENT", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    @Override
    public void taUserSet(JSONObject properties) {
        // The caller's object becomes params unchanged; a null object sends only the type.
        sendMessage(putType("TA_USER_SET", properties));

    }


    @Override
    public void taUserUnSet(String[] properties) {
        // A null array sends nothing; an empty array sends {"sets":[]}.
        if (properties == null) return;
        JSONArray jsonArray = new JSONArray();
        for (String s : properties) {
            jsonArray.put(s);
        }
        try {
            JSONObject json = new JSONObject();
            json.put("sets", jsonArray);
            sendMessage(putType("TA_USER_UNSET", json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void taUserSetOnce(JSONObject properties) {
        sendMessage(putType("TA_USER_SET_ONCE", properties));
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        sendMessage(putType("TA_USER_ADD", properties));
    }


    @Override
    public void taUserAppend(JSONObject properties) {
        sendMessage(putType("TA_USER_APPEND", properties));
    }

    @Override
    public void taUserUniqAppend(JSONObject properties) {

        sendMessage(putType("TA_USER_UNIQ_APPEND", properties));
    }


    @Override
    public void taUserDelete() {

        sendMessage(putType("TA_USER_DELETE", null));
    }

    @Override
    public void taLogin(String accountId) {
        try {
            JSONObject json = new JSONObject();
            json.put("AccountId", accountId);
            sendMessage(putType("TA_LOGIN", json));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void taLogout() {

        sendMessage(putType("TA_LOGOUT", null));
    }

    @Override
    public int getDeviceLevel() {
        return 4;
    }


    @Override
    public String getAppId() {
        return "YOUR_APP_ID";
    }

    @Override
    public int getProcessMemory() {
        // getTotalPss is in kilobytes, so integer division by 1024 gives whole megabytes: 150000
        // KB yields 146. Returns 0 if no info comes back.
        int pid = android.os.Process.myPid();
        Context context = Common.get().getContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[]{pid});
        if (infos.length > 0) {
            return infos[0].getTotalPss() / 1024;
        }
        return 0;
    }

    private void sendMessage(JSONObject json) {
        // putType always returns a new object, so this branch only guards direct calls with null.
        if (json == null) {
            SDKLog.e(TAG, "jsonObject Empty");
            return;
        }
        String message = json.toString();
        SDKLog.i(TAG, "sendMessage:" + message);
        try {
            boolean isSuccess = mCloudGameChannel.onSend(message);
            if (!isSuccess) {
                // The logged text is the same JSON that was passed to onSend.
                SDKLog.e(TAG, "数据发送失败：" + json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getProperties() {
        // Reads the value CloudReceive stored from an INITIATIVE_SENDER code 3 message, and
        // returns "" until one has arrived.
        CloudGameManager cloudGameManager = CloudGameManager.get();
        CloudReceive receive = (CloudReceive) cloudGameManager.getReceiver();
        if (receive.properties != null) {
            return receive.properties;
        } else {
            return "";
        }
    }

    @Override
    public void setBBSuperProperties(JSONObject properties) {
        sendMessage(putType("SET_BB_SUPER_PROPERTIES", properties));
    }


    /**
     * Builds the same envelope as CloudReceive.putType: "type" always, "params" only when json is
     * non-null.
     */
    private JSONObject putType(String type, JSONObject json) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
            if (json != null) {
                jsonObject.put("params", json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
