/*
 * Carries JSON text over the MsgManager library. onInit binds it to the application and installs a
 * connection and message callback, and outgoing text goes through sendMsg. Each incoming message
 * is unwrapped from its "d" field and handed to the listener set by onReceive, so onReceive should
 * be called before messages arrive.
 */
package com.welnevia.cloud.channel;

import android.app.Activity;
import android.os.RemoteException;

import com.welnevia.cloud.CloudGameManager;
import com.kapai.cmclib.MsgManager;
import com.selteto.common.util.log.SDKLog;

import org.json.JSONObject;

public class QiankaCloudChannel implements CloudGameChannel {

    @Override
    public void onInit(Activity activity) {
        MsgManager.getInstance().init(activity.getApplication());
        MsgManager.getInstance().setCallback(new MsgManager.ICallback() {
            @Override
            public void onConnected() {
                SDKLog.e("WelneViaAndroid", "客户端连接");
            }

            @Override
            public void onDisconnected() {
                SDKLog.e("WelneViaAndroid", "客户端以断开连接");
            }

            @Override
            public void onMessageReceived(String s) {
                // Null or empty payloads are logged and dropped before parsing.
                if (s == null || s.length() < 1) {
                    SDKLog.e("WelneViaAndroid", "接收到的数据为空");
                    return;
                }
                try {
                    // Expects an object whose "d" string is the real payload. For example,
                    // {"d":"abc"} passes abc on. A parse error or a missing key is printed and the
                    // message is dropped.
                    JSONObject jsonObject = new JSONObject(s);
                    String text = jsonObject.getString("d");
                    dataReceiverListener.onReceive(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public boolean isCloudFullPackage() {
        // Asks the library whether it runs on a cloud phone, using the application context the
        // manager stored in init.
        return MsgManager.getInstance().isCloudPhone(CloudGameManager.get().mAppContext);
    }

    @Override
    public boolean onSend(String json) {
        try {
            // The library's own result is returned. A RemoteException is printed and reported as
            // false.
            return MsgManager.getInstance().sendMsg(json);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    private DataReceiverListener dataReceiverListener;

    @Override
    public void onReceive(DataReceiverListener listener) {
        dataReceiverListener = listener;
    }

    @Override
    public void unregister() {

    }
}
