package com.welnevia.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.util.log.SDKLog;
import com.welnevia.WelneVia;
import com.welnevia.cloud.CloudGameManager;
import com.welnevia.cloud.cloud.CloudSender;
import com.welnevia.listener.AppUpdateListener;
import com.welnevia.listener.WelneViaListener;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Used on a cloud service package: the game runs in the cloud and the SDK runs on the player's device, so each
 * call goes to the client side through the CloudSender, whose results come back through CloudReceive. A call
 * with no cloud message answers here: with its listener's failure where it has one, else with a log.
 */
public class CloudSdkStrategy implements SdkStrategy {
    private static final String TAG = "CloudSdkStrategy";
    private static final String NO_CLOUD_MESSAGE = "not available on a cloud service package";

    /**
     * Runs the call on the CloudSender. Without one (CloudGameManager.init found no channel, or has not run) the
     * call is only logged, and init reports a failure so the game is not left waiting.
     */
    private boolean send(String call, Consumer<CloudSender> action) {
        CloudSender sender = CloudGameManager.getCloudSender();
        if (sender == null) {
            SDKLog.e(TAG, call + ": no cloud channel");
            return false;
        }
        action.accept(sender);
        return true;
    }

    private void noCloudMessage(String call) {
        SDKLog.i(TAG, call + ": " + NO_CLOUD_MESSAGE);
    }

    @Override
    public void init(Activity activity) {
        if (!send("init", CloudSender::init)) {
            WelneVia.getInstance().initFail(-1, "no cloud channel");
        }
    }

    @Override
    public void acceptAgreement(Activity activity, boolean isPreSet) {
        send("acceptAgreement", s -> s.acceptAgreement(isPreSet));
    }

    @Override
    public void showNotification(Activity activity, int id, int delay, String contentTitle, String contentText, String targetUrl) {
        // Passed on in order; the client side hands them to its own Sdk.showNotification in the same order.
        send("showNotification", s -> s.showNotification(id, delay, contentTitle, contentText, targetUrl));
    }

    @Override
    public void cancelNotification(Context context, List<Integer> ids) {
        send("cancelNotification", s -> s.cancelNotification(ids));
    }

    @Override
    public void accountInherit(Activity activity) {
        noCloudMessage("accountInherit");
    }

    @Override
    public void appStoreComment(Activity activity) {
        send("appStoreComment", CloudSender::appStoreComment);
    }

    @Override
    public void channelAppUpdate(Activity activity, AppUpdateListener listener) {
        noCloudMessage("channelAppUpdate");
        if (listener != null) listener.onError(-1, NO_CLOUD_MESSAGE);
    }

    @Override
    public void enableFloatBall(Activity activity, boolean enable) {
        noCloudMessage("enableFloatBall");
    }

    /**
     * A plain login is scene 0, as on this device.
     */
    @Override
    public void login(Activity activity) {
        send("login", s -> s.login(0));
    }

    @Override
    public void loginWithType(Activity activity, int type) {
        send("loginWithType", s -> s.login(type));
    }

    @Override
    public void userCenter(Activity activity) {
        send("userCenter", CloudSender::userCenter);
    }

    @Override
    public void shared(Activity activity, SharedContent content, SharedCallback callback) {
        noCloudMessage("shared");
        if (callback != null) callback.onFail(-1, NO_CLOUD_MESSAGE);
    }

    @Override
    public void customServer(Activity activity) {
        send("customServer", CloudSender::customServer);
    }

    @Override
    public void guestUpgrade(Activity activity) {
        noCloudMessage("guestUpgrade");
    }

    /**
     * The message carries one flag: a logout with its popup is isLogout; logoutWithoutPop passes false.
     */
    @Override
    public void logout(Activity activity, boolean hideLoading, boolean isLogout) {
        send("logout", s -> s.logout(isLogout));
    }

    @Override
    public void setRoleInfo(Activity activity, RoleInfo roleInfo, int type) {
        send("setRoleInfo", s -> s.setRoleInfo(roleInfo, type));
    }

    /**
     * The message names the module only; the default value stays here.
     */
    @Override
    public void getExtend(Activity activity, String key, String defaultValue) {
        send("getExtend", s -> s.getExtend(key));
    }

    @Override
    public void getStorage(Activity activity, String transParams) {
        noCloudMessage("getStorage");
    }

    @Override
    public void setStorage(Activity activity, String key, String value) {
        noCloudMessage("setStorage");
    }

    @Override
    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        send("pay", s -> s.pay(orderInfo, roleInfo));
    }

    @Override
    public void querySkuDetail(String[] skuIds, int requestCode) {
        noCloudMessage("querySkuDetail");
    }

    @Override
    public void sendBackgroundDownloadIfPresent() {
        noCloudMessage("sendBackgroundDownloadIfPresent");
    }

    @Override
    public void exit(Activity activity) {
        send("exit", CloudSender::exit);
    }

    @Override
    public void onRestart(Activity activity) {
        noCloudMessage("onRestart");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        noCloudMessage("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        noCloudMessage("onActivityResult");
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        noCloudMessage("onRequestPermissionsResult");
    }

    @Override
    public void changeLanguage(Context context, Locale locale) {
        noCloudMessage("changeLanguage");
    }

    @Override
    public void setLanguage(Context context, String language) {
        noCloudMessage("setLanguage");
    }

    @Override
    public void orderQuery(String orderId, WelneViaListener<JSONHelper> listener) {
        noCloudMessage("orderQuery");
        if (listener != null) listener.onError(-1, NO_CLOUD_MESSAGE);
    }

    @Override
    public void openPage(Activity activity, int type, String url) {
        send("openPage", s -> s.openPage(type, url));
    }

    @Override
    public void openAppStore(Activity activity) {
        send("openAppStore", CloudSender::openAppStore);
    }

    @Override
    public void deviceNotch(Activity activity) {
        send("deviceNotch", CloudSender::getDeviceNotch);
    }
}
