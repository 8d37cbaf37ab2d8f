/*
 * Parses JSON messages that arrive over a CloudGameChannel and turns each one into a callback on
 * the WelneVia singleton. The constructor registers receive as the channel's listener. receive
 * reads the "type" key and passes the message to one handler, and most handlers branch on the
 * integer "stated". userInfo is set by a successful LOGIN and cleared by LOGOUT. other() combines
 * it with CloudSender.isInvokeLogin to answer a login-status query back over the same channel, and
 * properties holds data that CloudSender.getProperties reads. Unknown types and malformed JSON
 * produce no callback.
 */
package com.welnevia.cloud.cloud;

import android.app.Activity;
import android.text.TextUtils;

import com.welnevia.WelneVia;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.log.SDKLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudReceive implements CloudGameManager.Receiver {

    private static final String TAG = "CloudReceive";
    private final WelneVia welneVia = WelneVia.getInstance();
    /**
     * JSON text of the "properties" object from an INITIATIVE_SENDER message with code 3; null
     * until one arrives, and CloudSender.getProperties reports that case as "".
     */
    public String properties;

    /**
     * Non-null only after a LOGIN with stated 0 whose params parsed completely; a successful
     * LOGOUT or a failed parse sets it back to null.
     */
    private UserInfo userInfo;
    private final CloudGameChannel mCloudGameChannel;


    public CloudReceive(CloudGameChannel cloudGameChannel, Activity activity) {
        mCloudGameChannel = cloudGameChannel;
        // From here on, every message the channel delivers goes through receive on this instance.
        mCloudGameChannel.onReceive(this::receive);
    }

    public void receive(String jsonString) {
        // Null or empty input is logged and dropped before any JSON parsing.
        if (TextUtils.isEmpty(jsonString)) {
            SDKLog.e(TAG, "receive: params is empty");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "type" throws and is caught below; a type not matched by any case falls
            // through the switch with no callback.
            String type = jsonObject.getString("type");
            switch (type) {
                case "INIT": {
                    init(jsonObject);
                    break;
                }
                case "ACCEPT_AGREEMENT": {
                    acceptAgreement(jsonObject);
                    break;
                }
                case "LOGIN": {
                    login(jsonObject);
                    break;
                }
                case "LOGOUT": {
                    logout(jsonObject);
                    break;
                }
                case "EXIT": {
                    exit(jsonObject);
                    break;
                }
                case "GET_EXTEND": {
                    getExtend(jsonObject);
                    break;
                }
                case "DEVICE_NOTCH": {
                    getDeviceNotch(jsonObject);
                    break;
                }
                case "PAY": {
                    pay(jsonObject);
                    break;
                }
                case "INITIATIVE_SENDER": {
                    initiativeSender(jsonObject);
                    break;
                }
                case "OTHER": {
                    other(jsonObject);
                    break;
                }
            }
        } catch (JSONException e) {
            // Parse errors are only printed, so no WelneVia callback is made for that message.
            e.printStackTrace();
        }
    }


    //初始化回调
    private void init(JSONObject jsonObject) {
        // getStated returns -1 when "stated" is absent, so a message without a status takes the
        // failure branch.
        int stated = getStated(jsonObject);
        if (stated == 0) {
            welneVia.initSuccess();
        } else {
            try {
                // If the error object or its code or msg is missing, the exception is caught and
                // initFail is not called at all.
                JSONObject error = jsonObject.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.initFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //接受协议回调
    private void acceptAgreement(JSONObject jsonObject) {
        int stated = getStated(jsonObject);
        if (stated == 0) {
            welneVia.acceptAgreementComplete();
        } else {
            try {
                JSONObject error = jsonObject.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.acceptAgreementFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    //登录回调
    private void login(JSONObject jsonObject) {
        int stated = getStated(jsonObject);
        // 0 means success, 1 means the user cancelled, and any other value (including -1 for a
        // missing "stated") is a failure that needs an error object.
        if (stated == 0) {
            // Every field except accountType is required, and accountType defaults to an empty
            // string. If a required field is missing, the partly filled object is discarded and
            // loginComplete is not called.
            userInfo = new UserInfo();
            try {
                JSONObject json = jsonObject.getJSONObject("params");
                userInfo.setIsGuest(json.getBoolean("isGuest"));
                userInfo.setRealAuth(json.getBoolean("realAuth"));
                userInfo.setAccountType(json.optString("accountType", ""));
                userInfo.setUserID(json.getString("userID"));
                userInfo.setOpenId(json.getString("openId"));
                userInfo.setToken(json.getString("token"));
                userInfo.setMobile(json.getString("mobile"));
                userInfo.setMobileAccount(json.getString("mobileAccount"));
                userInfo.setDeviceId(json.getString("deviceId"));
                userInfo.setUserName(json.getString("userName"));
                userInfo.setExtra(json.getString("extra"));
                userInfo.setChannelUserId(json.getString("channelUserId"));
                userInfo.setNew(json.getBoolean("isNew"));
            } catch (JSONException e) {
                e.printStackTrace();
                // Cleared so a half-filled object is never kept, which also keeps other() from
                // reporting a logged-in state after a broken login message.
                userInfo = null;
                return;
            }
            welneVia.loginComplete(userInfo);
        } else if (stated == 1) {
            welneVia.loginCancel();
        } else {
            try {
                JSONObject error = jsonObject.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.loginFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //注销回调
    private void logout(JSONObject jsonObject) {
        int stated = getStated(jsonObject);
        if (stated == 0) {
            // Cleared before notifying, so a later OTHER code 4 query reports is_login false.
            userInfo = null;
            welneVia.logoutComplete();
        } else {
            try {
                JSONObject error = jsonObject.getJSONObject("error");
                int code = error.getInt("code");
                String msg = error.getString("msg");
                welneVia.logoutFail(code, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //支付回调
    private void pay(JSONObject jsonObject) {
        int stated = getStated(jsonObject);
        // Read up front from error.msg and "" when absent; only the failure branch uses it.
        String msg = getMsg(jsonObject);

        if (stated == 0) {
            try {
                // On success the ids are read from the top level of the message, e.g.
                // {"type":"PAY","stated":0,"order_id":"A","cp_order_id":"B","extra":"x"} calls
                // payComplete("A","B","x"); cancel and failure read params.cpOrderID instead.
                String order_id = jsonObject.getString("order_id");
                String cp_order_id = jsonObject.getString("cp_order_id");
                String extra = jsonObject.getString("extra");
                welneVia.payComplete(order_id, cp_order_id, extra);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (stated == 1) {
            try {
                JSONObject params = jsonObject.getJSONObject("params");
                String cp_order_id = params.getString("cpOrderID");
                welneVia.payCancel(cp_order_id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // getCode yields -1 without an error object, and cp_order_id stays "" if params is
            // missing, so payFail is still called.
            int code = getCode(jsonObject);
            String cp_order_id = "";
            try {
                JSONObject params = jsonObject.getJSONObject("params");
                cp_order_id = params.getString("cpOrderID");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            welneVia.payFail(cp_order_id, code, msg);
        }


    }

    //退出回调
    private void exit(JSONObject jsonObject) {
        int stated = getStated(jsonObject);

        if (stated == 0) {
            welneVia.exitSuccess();
        } else {
            // Falls back to -1 and "" through the helpers, so exitFail is called even without an
            // error object.
            int code = getCode(jsonObject);
            String msg = getMsg(jsonObject);
            welneVia.exitFail(code, msg);
        }
    }

    //获取扩展回调
    private void getExtend(JSONObject jsonObject) {
        //成功
        int stated = getStated(jsonObject);
        if (stated == 0) {
            try {
                JSONObject params = jsonObject.getJSONObject("params");
                String modName = params.getString("modName");
                JSONObject info = params.getJSONObject("info");
                // The info object is passed on as its serialized string; this catch takes any
                // Exception, so whatever the listener throws is swallowed as well.
                welneVia.getExtendListener().onSuccess(modName, info.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The failure text comes from params.message, not error.msg; both values default to ""
            // so onFailed is still called.
            String modName = "";
            String msg = "";
            try {
                JSONObject params = jsonObject.getJSONObject("params");
                modName = params.getString("modName");
                msg = params.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            welneVia.getExtendListener().onFailed(modName, msg);
        }
    }

    //获取刘海屏信息回调
    private void getDeviceNotch(JSONObject jsonObject) {
        int stated = getStated(jsonObject);

        if (stated == 0) {
            // Defaults survive a partial parse: params with hasNotch true and top 30 but no bottom
            // stops at bottom and calls onSuccess(true, 30, 0, 0, 0).
            boolean hasNotch = false;
            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;
            try {
                JSONObject json = jsonObject.getJSONObject("params");
                hasNotch = json.getBoolean("hasNotch");
                top = json.getInt("top");
                bottom = json.getInt("bottom");
                left = json.getInt("left");
                right = json.getInt("right");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            welneVia.getNotchListener().onSuccess(hasNotch, top, bottom, left, right);
        } else {
            String msg = getMsg(jsonObject);

            // The second argument is always an empty string.
            welneVia.getNotchListener().onFailed(msg, "");
        }
    }

    //fcm相关
    private void initiativeSender(JSONObject jsonObject) {
        try {
            JSONObject json = jsonObject.getJSONObject("params");
            int code = json.getInt("code");
            // Code 1 reports a notification click, 2 passes a new token, 3 stores properties; any
            // other code is ignored.
            switch (code) {
                case 1: {
                    HashMap map = new HashMap<String, String>();
                    JSONObject data = json.getJSONObject("data");
                    Iterator<String> iterator = data.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // optString turns every value into its string form, so a numeric 5 is
                        // stored as "5".
                        map.put(key, data.optString(key));
                    }
                    String notifyId = json.getString("notifyId");
                    welneVia.callbackNotificationClick(notifyId, map);
                    break;
                }
                case 2: {
                    String notifyToken = json.getString("notifyToken");
                    welneVia.updateFCMToken(notifyToken);
                    break;
                }
                case 3: {
                    // Stored instead of forwarded; each code 3 message replaces the previous
                    // value.
                    properties = json.getJSONObject("properties").toString();
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void other(JSONObject jsonObject) {
        try {

            JSONObject json = jsonObject.getJSONObject("params");
            int code = json.getInt("code");
            // Only code 4 is handled; it builds a reply such as
            // {"type":"OTHER","params":{"code":4,"is_login":true}} and sends it back over the
            // channel.
            if (code == 4) {
                CloudGameManager cloudGameManager = CloudGameManager.get();
                // The manager's sender is cast to CloudSender; a ClassCastException would be
                // caught by the catch-all below.
                CloudSender cloudSender = (CloudSender) cloudGameManager.getSender();
                // Both parts must hold: login data was stored here, and CloudSender.login ran
                // since the last acceptAgreement, which resets isInvokeLogin.
                boolean isLogin = userInfo != null && cloudSender.isInvokeLogin;
                JSONObject otherJson = new JSONObject();
                otherJson.put("code", 4);
                otherJson.put("is_login", isLogin);
                sendMessage(putType("OTHER", otherJson));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when "stated" is missing or not an int, which every handler treats as failure.
     */
    private int getStated(JSONObject jsonObject) {
        int state = -1;
        try {
            state = jsonObject.getInt("stated");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return state;
    }


    /**
     * Reads error.code, giving -1 when the error object or its code is absent.
     */
    private int getCode(JSONObject jsonObject) {
        int code = -1;
        try {
            JSONObject json = jsonObject.getJSONObject("error");
            code = json.getInt("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Reads error.msg, giving "" when the error object or its msg is absent.
     */
    private String getMsg(JSONObject jsonObject) {
        String msg = "";
        try {
            JSONObject json = jsonObject.getJSONObject("error");
            msg = json.getString("msg");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    private void sendMessage(JSONObject jsonObject) {
        String json = jsonObject.toString();
        SDKLog.i(TAG, "sendMessage:" + json);
        try {
            // A false return is only logged and any exception only printed; the message is not
            // retried.
            boolean isSuccess = mCloudGameChannel.onSend(json);
            if (!isSuccess) {
                SDKLog.e(TAG, "数据发送失败：" + json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a payload as {"type":type,"params":json}; with null json the result carries only
     * "type".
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
