/*
 * Base activity that connects a Unity game to the SDK. Lifecycle, intent, result, permission and
 * key events go to Sdk and Common, and the public request methods pack their arguments and pass
 * them to one BambooUnityBridge owned by the activity. onCreate initializes the bridge and
 * onDestroy releases it. On each resume the activity also starts push messaging once the user has
 * accepted the agreement, with two static flags limiting setup and the notification prompt to once
 * per process. Subclasses must supply getAppId.
 */
package com.mibelix.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.selteto.api.push.PushConfig;
import com.selteto.api.push.PushManager;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.SystemHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.permission.PermissionCallback;
import com.selteto.common.permission.PermissionHelper;
import com.selteto.common.util.log.SDKLog;

import java.util.List;

public abstract class BamBooUnityPlayerFragmentProxyActivity extends
        BambooUnityPlayerFragmentActivity {
    private static final String TAG = "unity.support";
    /**
     * Created with the activity and used by every request method; it is initialized in doInit and
     * released in onDestroy.
     */
    private final BambooUnityBridge mBridge = new BambooUnityBridge();
    private static final String META_MOB_PUSH_APPKEY = "MOB_PUSH_APPKEY";
    private static final String META_MOB_PUSH_APPSECRET = "MOB_PUSH_APPSECRET";
    private static final String META_FLY_MOB_APPKEY = "Mob-AppKey";
    private static final String META_FLY_MOB_APPSECRET = "Mob-AppSecret";
    private static final String KEY_ACCEPT_AGREEMENT = "AcceptAgreement";
    /**
     * Static, so once set they stay set for later instances of the activity in the same process.
     */
    private static volatile boolean sPushInitialized;
    private static volatile boolean sPushPermissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bridge is set up here, before the pay result callback is attached to it.
        doInit();
        SystemHelper.hideSystemUI(getWindow());
        // After each payment result the orientation is checked again, so a landscape game that is
        // no longer in landscape is put back.
        this.mBridge.setPayResultCallback(new Runnable() {
            @Override
            public void run() {
                BamBooUnityPlayerFragmentProxyActivity.this
                        .updateOrientation();
            }
        });
    }

    @Override
    protected void onDestroy() {
        this.mBridge.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Sdk.getInstance().sendBackgroundDownloadIfPresent();
        // Runs on every resume, so push setup starts on the first resume after the agreement has
        // been accepted, without a restart.
        ensurePushInitialized();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKLog.d("sdk_unity", "onNewIntent");
        Sdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.d("sdk_unity", "onActivityResult");
        // The SDK sees the result before the superclass handles it.
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Sdk.getInstance().onRequestPermissionsResult(this, requestCode,
                permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKLog.d("sdk_unity", "onRequestPermissionsResult");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SDKLog.d("sdk_unity", "KeyEvent.KEYCODE_BACK");
            // The back key is reported to the bridge first; the event still goes to the activity
            // manager and the superclass, so reporting it does not consume it.
            this.mBridge.backDownListener.onSuccess();
        }

        // A true result from the activity manager consumes the key and skips the default handling.
        if (Common.get().getActivityManager().onKeyDown(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Common.get().onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Common is notified after the superclass has handled the back press, which may already
        // have started finishing the activity.
        Common.get().onBackPressed();
    }

    public void doInit() {
        SDKLog.d("sdk_unity", "doInit");
        this.mBridge.init(this);
        // The extra must be exactly "1"; a missing extra yields null, which leaves the pending
        // flag unset.
        if ("1".equals(getIntent().getStringExtra("isShowAgreeInSplash"))) {
            this.mBridge.setPendingAcceptAgreement(true);
        }
    }

    /**
     * Returns at once until the AcceptAgreement preference is true, and skips setup while no push
     * key is found. Exceptions are only logged. Because sPushInitialized is set only after
     * PushManager.initialize returns, a failed initialize is retried on the next resume, and the
     * permission request is skipped that time.
     */
    public void ensurePushInitialized() {
        if (!SPHelper.get(KEY_ACCEPT_AGREEMENT, false)) {
            return;
        }
        try {
            String mobAppKey = resolveMobPushAppKey();
            if (mobAppKey == null || mobAppKey.isEmpty()) {
                return;
            }
            if (!sPushInitialized) {
                PushConfig config = new PushConfig();
                config.setDev(AppConfig.getInstance().getIsDev());
                config.setMobPushAppKey(mobAppKey);
                String mobAppSecret = resolveMobPushAppSecret();
                if (mobAppSecret != null && !mobAppSecret.isEmpty()) {
                    config.setMobPushAppSecret(mobAppSecret);
                }
                PushManager.initialize(this, config);
                sPushInitialized = true;
            }
            if (!sPushPermissionRequested) {
                requestPushNotificationPermission(this);
                // Set even when the helper returned early because permission was already held or
                // the activity was finishing, so the prompt is attempted at most once per process.
                sPushPermissionRequested = true;
            }
        } catch (Exception e) {
            SDKLog.w(TAG, "ensurePushInitialized failed", e);
        }
    }

    /**
     * The first non-blank value wins: app config, then the MOB_PUSH_APPKEY meta-data entry, then
     * Mob-AppKey.
     */
    private String resolveMobPushAppKey() {
        return firstNonEmpty(
                AppConfig.getInstance().getPushMobAppKey(),
                PackageHelper.getMetaDataStr(this, META_MOB_PUSH_APPKEY),
                PackageHelper.getMetaDataStr(this, META_FLY_MOB_APPKEY)
        );
    }

    private String resolveMobPushAppSecret() {
        return firstNonEmpty(
                AppConfig.getInstance().getPushMobAppSecret(),
                PackageHelper.getMetaDataStr(this, META_MOB_PUSH_APPSECRET),
                PackageHelper.getMetaDataStr(this, META_FLY_MOB_APPSECRET)
        );
    }

    /**
     * Returns the first value that is not blank, trimmed, e.g. (null, "  ", " k1 ") gives "k1";
     * with no such value the result is "", which the callers treat like a missing value.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * The callback ignores both outcomes; nothing is stored, and the caller's flag keeps it from
     * asking again.
     */
    private void requestPushNotificationPermission(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (PermissionHelper.hasNotificationPermission(activity)) {
            return;
        }
        PermissionHelper.requestNotification(activity, new PermissionCallback() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(List<String> deniedPermissions) {
            }
        });
    }

    public String getDeviceID() {
        return "";
    }

    public void requestRestartActivity() {
        SDKLog.d("sdk_unity", "requestRestartActivity2");
        this.mBridge.restartGame(this);
    }

    public void requestGuestUpgrade() {
        SDKLog.d("sdk_unity", "requestGuestUpgrade");
        this.mBridge.guestUpgrade(this);
    }

    public void requestSetLanguage(String language) {
        this.mBridge.setLanguage(this, language);
    }

    public void requestInit() {
        // Initializes the bridge again on request; doInit has already done this once in onCreate.
        this.mBridge.init(this);
    }

    public void enableFloatBall(boolean show) {
        this.mBridge.enableFloatBall(this, show);
    }

    public void requestAccountInherit() {
        this.mBridge.accountInherit(this);
    }

    public void requestLogin(int type) {
        this.mBridge.login(this, type);
    }

    public void requestLogout() {
        this.mBridge.logout(this);
    }

    public void requestLogoutWithoutPop() {
        this.mBridge.logoutWithoutPop(this);
    }

    public void requestPay(String sign, String itemId, String itemName,
                           String itemDesc, String cpOrderId, String callBackUrl,
                           String currency, String coin, String money, String num, String extra,
                           String isTest, String serverId, String serverName, String roleId,
                           String roleName, String roleLevel, String vipLevel, String roleBalance,
                           String partyName) {
        OrderInfo orderInfo = new OrderInfo();
        orderInfo.setSign(sign);
        orderInfo.setItemId(itemId);
        orderInfo.setItemName(itemName);
        orderInfo.setItemDesc(itemDesc);
        orderInfo.setCpOrderId(cpOrderId);
        orderInfo.setCallBackUrl(callBackUrl);
        orderInfo.setCurrency(currency);
        // Integer.parseInt throws NumberFormatException for null, decimal or other non-numeric
        // text such as "9.99", so money, coin, num and isTest must be whole numbers; on failure
        // the exception reaches the caller and nothing is sent to the bridge.
        orderInfo.setMoney(Integer.parseInt(money));
        orderInfo.setCoin(Integer.parseInt(coin));
        orderInfo.setNum(Integer.parseInt(num));
        orderInfo.setExtra(extra);
        orderInfo.setIsTest(Integer.parseInt(isTest));

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleBalance(roleBalance);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setPartyName(partyName);
        this.mBridge.pay(this, orderInfo, roleInfo);
    }

    public void requestExit() {
        this.mBridge.exit(this);
    }

    public int getProcessMemory() {
        return Sdk.getInstance().getProcessMemory(this);
    }

    public void openAppStore() {
        this.mBridge.openAppStore(this);
    }

    public void requestUpdateRole(String serverId, String serverName,
                                  String roleId, String roleName, String roleLevel, String vipLevel,
                                  String roleBalance, String gender, String power, String partyId,
                                  String partyName, String professionId, String profession,
                                  String partyRoleId, String partyRoleName, String friendList, String platformId,
                                  String roleCreateTime, String type) {
        RoleInfo info = new RoleInfo();
        info.setServerId(serverId);
        info.setServerName(serverName);
        info.setRoleBalance(roleBalance);
        info.setRoleId(roleId);
        info.setRoleName(roleName);
        info.setVipLevel(vipLevel);
        info.setRoleLevel(roleLevel);
        info.setRoleCreateTime(roleCreateTime);
        info.setPartyName(partyName);
        info.setRoleGender(gender);
        info.setRolePower(power);
        info.setPartyId(partyId);
        info.setProfessionId(professionId);
        info.setProfession(profession);
        info.setPartyRoleId(partyRoleId);
        info.setPartyRoleName(partyRoleName);
        info.setFriendList(friendList);
        info.setAppServerId(platformId);
        // A non-numeric type throws NumberFormatException after the role has been filled in but
        // before updateRole, so no update is sent.
        int paramType = Integer.parseInt(type);
        this.mBridge.updateRole(this, info, paramType);
    }

    public void openPage(int pageType, String data) {
        this.mBridge.openPage(this, pageType, data);
    }

    public String getBBPresetProperties() {
        return BambooAnalytics.get().getBBPresetProperties();
    }

    public void setBBSuperProperties(String jsonData) {
        this.mBridge.setBBSuperProperties(this, jsonData);
    }

    public void taEvent(String eventName, String properties) {
        this.mBridge.taEvent(this, eventName, properties);
    }

    public void taUserSet(String jsonData) {
        this.mBridge.taUserSet(this, jsonData);
    }

    public void taUserSetOnce(String jsonData) {
        this.mBridge.taUserSetOnce(this, jsonData);
    }

    public void taUserAdd(String jsonData) {
        this.mBridge.taUserAdd(this, jsonData);
    }

    public void taUserUnset(String jsonData) {
        this.mBridge.taUserUnset(this, jsonData);
    }

    public void taUserDelete() {
        this.mBridge.taUserDelete(this);
    }

    public void taUserAppend(String jsonData) {
        this.mBridge.taUserAppend(this, jsonData);
    }

    public void taUserUniqAppend(String jsonData) {
        this.mBridge.taUserUniqAppend(this, jsonData);
    }

    public void timeEvent(String eventName) {
        BambooAnalytics.get().timeEvent(eventName);
    }

    public void userCenter() {
        this.mBridge.userCenter(this);
    }

    public void sharedApp() {
        this.mBridge.sharedApp(this);
    }

    public void sharedLink(String title, String url) {
        this.mBridge.sharedLink(this, title, url);
    }

    public void sharedPictureLocal(String title, String path) {
        this.mBridge.sharedPictureLocal(this, title, path);
    }

    public void sharedPictureUrl(String title, String url) {
        this.mBridge.sharedPictureUrl(this, title, url);
    }

    public void sharedVideo(String title, String videoLocalPath, String videoLink) {
        this.mBridge.sharedVideo(this, title, videoLocalPath, videoLink);
    }

    public void showNotification(int id, int sec, String title, String content, String data) {
        this.mBridge.showNotification(this, id, sec, title, content, data);
    }

    public void cancelNotification(int[] ids) {
        this.mBridge.cancelNotification(this, ids);
    }

    public void customServer() {
        this.mBridge.customServer(this);
    }

    public void requestNotch() {
        this.mBridge.deviceNotch(this);
    }

    public void requestExtend(String functionName, String json) {
        this.mBridge.getExtend(this, functionName, json);
    }

    public void requestStorage(String key) {
        this.mBridge.getStorage(this, key);
    }

    public void requestSetStorage(String key, String value) {
        this.mBridge.setStorage(this, key, value);
    }

    public void logMulti(String jsonData) {
        BambooAnalytics.get().logMulti(this, jsonData);
    }

    /** Background resource download for the game; see BamBooUnityPlayerProxyActivity. */
    public void requestBackgroundDownload(String taskArrayJson) {
        this.mBridge.startBackgroundDownload(this, taskArrayJson);
    }

    public String queryBackgroundDownload(String taskArrayJson) {
        // Returns the bridge's answer directly, so the caller gets it synchronously.
        return this.mBridge.queryBackgroundDownload(this, taskArrayJson);
    }

    public void querySkuDetail(String skuList) {
        SDKLog.i(TAG, "querySkuDetail: " + skuList);
        // String.split drops trailing empty entries, so "a,b," gives [a, b], while "a,,b" keeps an
        // empty middle entry; a null list throws NullPointerException.
        this.mBridge.querySkuDetail(this, skuList.split(","));
    }

    /**
     * Answers true for every funcType, so both callFunc overloads always take the supported branch
     * and return 1.
     */
    public boolean isFuncSupport(int funcType) {
        return true;
    }

    public int callFunc(int funcType) {
        SDKLog.d("sdkunity", "is called:FuncType:" + funcType + ",isFuncSupport:" + isFuncSupport(funcType));
        if (isFuncSupport(funcType)) {
            // funcType is passed on as the page type, with no data.
            this.mBridge.openPage(this, funcType, null);
            return 1;
        }
        return 0;
    }

    public int callFunc(int funcType, String jsonData) {
        SDKLog.d("sdkunity", "is called:" + jsonData);
        if (isFuncSupport(funcType)) {
            SDKLog.d("sdkunity", "is isFuncSupport:" + isFuncSupport(funcType));
            // jsonData is only logged; this overload always calls customServer, whatever funcType
            // is.
            this.mBridge.customServer(this);
            return 1;
        }
        return 0;
    }

    public void showMsg(String value) {
        SDKLog.d("unity.support fromUnity", value);
    }

    public void setUnityGameObjectName(String name) {
        this.mBridge.setUnityGameObjectName(name);
    }

    public void setIsOpenAuth(int isOpenAuth) {
    }

    public String getChannelName() {
        return AppConfig.getInstance().getSdkChannel();
    }

    public String getUserId_2() {
        return "";
    }

    public abstract String getAppId();

    public void exitGame() {
        SDKLog.d("sdkunity", "");
        // System.exit ends the process right after finish() is requested, so later lifecycle
        // callbacks such as onDestroy, and the bridge release in it, do not run.
        finish();
        System.exit(0);
    }

    public void acceptAgreement(boolean accept) {
        // Push setup in ensurePushInitialized reacts only on a later resume, and only if the
        // AcceptAgreement preference reads true.
        Sdk.getInstance().acceptAgreement(this, accept);
    }

    // Forces landscape again when the game is configured for landscape
    private void updateOrientation() {
        // The reported orientation is compared with the landscape constant alone, so any other
        // value, including reverse landscape, triggers a new landscape request.
        if (AppConfig.getInstance().isLandscape()
                && SystemHelper.getScreenOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
