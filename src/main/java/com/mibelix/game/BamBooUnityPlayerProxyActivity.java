package com.mibelix.game;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;

import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.unity3d.player.UnityPlayerActivity;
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

/**
 * Abstract Unity host that forwards lifecycle, input and result callbacks to the SDK and exposes
 * the request methods the game calls. Subclasses supply getAppId.
 */
public abstract class BamBooUnityPlayerProxyActivity extends UnityPlayerActivity {

    private static final String TAG = "unity.support";
    private static final String KEY_ACCEPT_AGREEMENT = "AcceptAgreement";
    private static final String META_MOB_PUSH_APPKEY = "MOB_PUSH_APPKEY";
    private static final String META_MOB_PUSH_APPSECRET = "MOB_PUSH_APPSECRET";
    private static final String META_FLY_MOB_APPKEY = "Mob-AppKey";
    private static final String META_FLY_MOB_APPSECRET = "Mob-AppSecret";
    /**
     * Whether push has already been initialized in this process.
     */
    private static volatile boolean sPushInitialized;
    /**
     * Set once the notification permission has been asked for. Like sPushInitialized it is static,
     * so it holds for the whole process across activity instances, and it is never reset.
     */
    private static volatile boolean sPushPermissionRequested;

    /**
     * One bridge per activity instance, released in onDestroy.
     */
    private final BambooUnityBridge mBridge = new BambooUnityBridge();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the activity is already created when the bridge is
        // initialized with it.
        doInit();

        SystemHelper.hideSystemUI(getWindow());

        // After a pay result, landscape is reapplied if the channel config asks for it.
        mBridge.setPayResultCallback(new Runnable() {
            @Override
            public void run() {
                updateOrientation();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The bridge is released before the superclass tears the activity down.
        mBridge.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Sdk.getInstance().sendBackgroundDownloadIfPresent();
        // Retried on every resume. It returns early until the agreement is accepted, so accepting
        // later takes effect on the next resume.
        ensurePushInitialized();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKLog.d("bamboo_unity", "onNewIntent");
        Sdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLog.d("bamboo_unity", "onActivityResult");
        // The SDK sees the result before the superclass does.
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Sdk.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKLog.d("bamboo_unity", "onRequestPermissionsResult");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Listen for the back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SDKLog.d("bamboo_unity", "KeyEvent.KEYCODE_BACK");
            // Every back press is reported to the bridge listener, even when the activity manager
            // then consumes the key.
            mBridge.backDownListener.onSuccess();
        }

        // When Common's activity manager handles the key, the superclass never sees it and true is
        // returned.
        if (!Common.get().getActivityManager().onKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Common.get().onWindowFocusChanged(hasFocus);
    }

    /**
     * Get the appid when initializing the SDK
     * @return
     */
    public abstract String getAppId();

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Common is notified only after the superclass has handled back.
        Common.get().onBackPressed();
    }

    /**
     * Initialize the SDK
     */
    public void doInit() {
        SDKLog.d("bamboo_unity", "doInit");

        mBridge.init(this);

        String showAgreeInSplash = getIntent().getStringExtra("isShowAgreeInSplash");
        // Only the exact value "1" marks the agreement as pending. A missing extra (null) or any
        // other value leaves the bridge unchanged.
        if("1".equals(showAgreeInSplash)){
            mBridge.setPendingAcceptAgreement(true);
        }
    }

    /**
     * Initialize push and request the notification permission once the user has accepted the agreement.
     */
    public void ensurePushInitialized() {
        // Nothing happens until the stored AcceptAgreement flag is true. The flag defaults to
        // false when absent.
        if (!SPHelper.get(KEY_ACCEPT_AGREEMENT, false)) {
            return;
        }
        try {
            String pushAppKey = resolveMobPushAppKey();
            // With no key from any source, push is skipped and neither flag is set, so the next
            // resume tries again.
            if (pushAppKey == null || pushAppKey.isEmpty()) {
                return;
            }
            // The flag is set only after initialize returns. If initialize throws, the catch logs
            // it and a later resume retries.
            if (!sPushInitialized) {
                PushConfig pushConfig = new PushConfig();
                pushConfig.setDev(AppConfig.getInstance().getIsDev());
                pushConfig.setMobPushAppKey(pushAppKey);
                String pushAppSecret = resolveMobPushAppSecret();
                // The secret is optional. A blank result leaves it unset on the config.
                if (pushAppSecret != null && !pushAppSecret.isEmpty()) {
                    pushConfig.setMobPushAppSecret(pushAppSecret);
                }
                PushManager.initialize(this, pushConfig);
                sPushInitialized = true;
            }
            // The flag is set whatever the outcome, even when the request is skipped for a
            // finishing activity or the user denies it, so the request is made at most once per
            // process.
            if (!sPushPermissionRequested) {
                requestPushNotificationPermission(this);
                sPushPermissionRequested = true;
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so push setup cannot break onResume.
            SDKLog.w(TAG, "ensurePushInitialized failed", e);
        }
    }

    /**
     * Sources in priority order: app config, then MOB_PUSH_APPKEY meta-data, then Mob-AppKey
     * meta-data.
     */
    private String resolveMobPushAppKey() {
        return firstNonEmpty(
                AppConfig.getInstance().getPushMobAppKey(),
                PackageHelper.getMetaDataStr(this, META_MOB_PUSH_APPKEY),
                PackageHelper.getMetaDataStr(this, META_FLY_MOB_APPKEY));
    }

    private String resolveMobPushAppSecret() {
        return firstNonEmpty(
                AppConfig.getInstance().getPushMobAppSecret(),
                PackageHelper.getMetaDataStr(this, META_MOB_PUSH_APPSECRET),
                PackageHelper.getMetaDataStr(this, META_FLY_MOB_APPSECRET));
    }

    /**
     * Returns the first candidate that is non-null and not blank, trimmed, or "" if there is none.
     * Example: (null, "  ", " k1 ") gives "k1".
     */
    private static String firstNonEmpty(String... candidates) {
        if (candidates == null) {
            return "";
        }
        for (String candidate : candidates) {
            if (candidate != null && !candidate.trim().isEmpty()) {
                return candidate.trim();
            }
        }
        return "";
    }

    private void requestPushNotificationPermission(Activity activity) {
        // Skipped for a finishing activity or when the permission is already held. Both callbacks
        // ignore the outcome.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (PermissionHelper.hasNotificationPermission(activity)) {
            return;
        }
        PermissionHelper.requestNotification(activity, new PermissionCallback() {
            @Override
            public void onGranted() {}

            @Override
            public void onDenied(List<String> deniedPermissions) {}
        });
    }

    /**
     * Restart the game
     */
    public void requestRestartActivity() {
        SDKLog.d("bamboo_unity", "requestRestartActivity2");
        mBridge.restartGame(this);
    }

    /**
     * Guest account upgrade
     */
    public void requestGuestUpgrade() {
        SDKLog.d("bamboo_unity", "requestGuestUpgrade");
        mBridge.guestUpgrade(this);
    }

    /**
     * Set the language
     * @param language
     */
    public void requestSetLanguage(String language) {
        mBridge.setLanguage(this, language);
    }

    /**
     * Initialize the SDK
     */
    public void requestInit() {
        mBridge.init(this);
    }

    /**
     * Show or hide the floating ball
     * @param visible true to show and false to hide
     */
    public void enableFloatBall(boolean visible) {
        mBridge.enableFloatBall(this, visible);
    }

    /**
     * Account inheritance
     */
    public void requestAccountInherit() {
        mBridge.accountInherit(this);
    }

    /**
     * Login
     * @param direction screen orientation for the login UI
     */
    public void requestLogin(int direction) {
        mBridge.login(this, direction);
    }

    /**
     * Logout
     */
    public void requestLogout() {
        mBridge.logout(this);
    }

    /**
     * Silent logout.
     */
    public void requestLogoutWithoutPop() {
        mBridge.logoutWithoutPop(this);
    }


    /**
     * Pay
     */
    public void requestPay(String sign, String itemId, String itemName, String itemDesc, String cpOrderId,
                           String callbackUrl, String currency, String coin, String money, String number,
                           String extra, String test, String serverId, String serverName, String roleId,
                           String roleName, String roleLevel, String vip, String balance, String partyName) {
        // money, coin, number and test go through Integer.parseInt. A null, empty or non-integer
        // string such as "1.5" throws NumberFormatException before the bridge is called. Example:
        // "100" becomes 100.
        OrderInfo order = new OrderInfo();
        order.setSign(sign);
        order.setItemId(itemId);
        order.setItemName(itemName);
        order.setItemDesc(itemDesc);
        order.setCpOrderId(cpOrderId);
        order.setCallBackUrl(callbackUrl);
        order.setCurrency(currency);
        order.setMoney(Integer.parseInt(money));
        order.setCoin(Integer.parseInt(coin));
        order.setNum(Integer.parseInt(number));
        order.setExtra(extra);
        order.setIsTest(Integer.parseInt(test));

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleBalance(balance);
        roleInfo.setVipLevel(vip);
        roleInfo.setPartyName(partyName);

        mBridge.pay(this, order, roleInfo);
    }

    /**
     * Exit the SDK
     */
    public void requestExit() {
        mBridge.exit(this);
    }

    /**
     * Get the process memory
     * @return
     */
    public int getProcessMemory() {
        return Sdk.getInstance().getProcessMemory(this);
    };

    /**
     * Open the store page
     */
    public void openAppStore() {
        mBridge.openAppStore(this);
    }

    /**
     * Update role information
     * @param serverId Server ID
     * @param zoneName Server Name
     * @param roleId Role ID
     * @param roleName Role nick name
     * @param roleLevel Role level
     * @param vipLevel VIP level
     * @param roleBalance Game coins
     * @param gender Gender
     * @param power Combat capacity
     * @param partyId Guild ID
     * @param partyName Guild Name
     * @param professionId Profession ID
     * @param profession Profession name
     * @param partyRoleId Faction ID
     * @param partyRoleName Faction name
     * @param friendList Friends list
     * @param platformId Platform ID
     * @param roleCreateTime Role creation time
     * @param dataType Upload mode, parsed as an integer
     */
    public void requestUpdateRole(String serverId, String zoneName, String roleId, String roleName, String roleLevel, String vipLevel,
                                String roleBalance, String gender, String power, String partyId, String partyName, String professionId,
                                String profession, String partyRoleId, String partyRoleName, String friendList, String platformId,
                                String roleCreateTime, String dataType) {

        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(zoneName);
        roleInfo.setRoleBalance(roleBalance);
        roleInfo.setRoleId(roleId);
        roleInfo.setRoleName(roleName);
        roleInfo.setVipLevel(vipLevel);
        roleInfo.setRoleLevel(roleLevel);
        roleInfo.setRoleCreateTime(roleCreateTime);
        roleInfo.setPartyName(partyName);
        roleInfo.setRoleGender(gender);
        roleInfo.setRolePower(power);
        roleInfo.setPartyId(partyId);
        roleInfo.setProfessionId(professionId);
        roleInfo.setProfession(profession);
        roleInfo.setPartyRoleId(partyRoleId);
        roleInfo.setPartyRoleName(partyRoleName);
        roleInfo.setFriendList(friendList);
        roleInfo.setAppServerId(platformId);

        // Same parsing rule as in requestPay: a non-integer dataType throws before updateRole is
        // reached.
        int type = Integer.parseInt(dataType);

        mBridge.updateRole(this, roleInfo, type);
    }

    /**
     * Check if the function is implemented
     * @param type function type
     * @return
     */
    public boolean isFuncSupport(int type) {
        // Every type is reported as supported unless a subclass overrides this, so both callFunc
        // variants return 1 by default.
        return true;
    };

    /**
     * Sets whether authorization is open; does nothing here.
     * @param isOpen
     */
    public void setIsOpenAuth(int isOpen) {
    }

    /**
     * GM gets device_id
     * @return
     */
    public String getDeviceID() {
        return "";
    }

    /**
     * GM gets user_id
     * @return
     */
    public String getUserId_2() {
        return "";
    }

    /**
     * Open the web page
     * @param type    page type
     * @param extra   extra parameters
     */
    public void openPage(int type, String extra) {
        mBridge.openPage(this, type, extra);
    }

    /**
     * Obtain the burst ling default property information
     * @return
     */
    public String getBBPresetProperties() {
        return BambooAnalytics.get().getBBPresetProperties();
    }

    /**
     * Set dynamic properties for the burst ling.
     * @param superProperties json string
     */
    public void setBBSuperProperties(String superProperties) {
        mBridge.setBBSuperProperties(this, superProperties);
    }

    /**
     * Report an event to the burst ling analysis platform.
     * @param eventName
     * @param eventProperties
     */
    public void taEvent(String eventName, String eventProperties) {
        mBridge.taEvent(this, eventName, eventProperties);
    }

    /**
     * Set the user properties for "Bursting Linglei".
     * @param userProperties
     */
    public void taUserSet(String userProperties) {
        mBridge.taUserSet(this, userProperties);
    }

    /**
     * Set the user properties for "Bursting Linglei".
     * @param userProperties
     */
    public void taUserSetOnce(String userProperties) {
        mBridge.taUserSetOnce(this, userProperties);
    }

    /**
     * Add a numeric type burst attribute.
     * @param userProperties
     */
    public void taUserAdd(String userProperties) {
        mBridge.taUserAdd(this, userProperties);
    }

    /**
     * Delete user attributes for "Bursting Linglei"
     * @param userProperties
     */
    public void taUserUnset(String userProperties) {
        mBridge.taUserUnset(this, userProperties);
    }

    /**
     * Delete all user attributes for the "Bursting Linglei" analysis platform. This should be used with caution because once deleted, it cannot be recovered.
     */
    public void taUserDelete() {
        mBridge.taUserDelete(this);
    }

    /**
     * Append burst analysis attributes. This attribute must be an array type. The previous array content will be retained.
     * @param userProperties
     */
    public void taUserAppend(String userProperties) {
        mBridge.taUserAppend(this, userProperties);
    }

    /**
     * Append burst analysis attributes and automatically deduplicate array attributes. This attribute must be an array type. The previous array content will be retained.
     * @param userProperties
     */
    public void taUserUniqAppend(String userProperties) {
        mBridge.taUserUniqAppend(this, userProperties);
    }

    /**
     * Set the burst event timing.
     * @param eventName
     */
    public void timeEvent(String eventName) {
        BambooAnalytics.get().timeEvent(eventName);
    }

    /**
     * User center
     */
    public void userCenter() {
        mBridge.userCenter(this);
    }

    /**
     * Share APP. Installation package
     */
    public void sharedApp() {
        mBridge.sharedApp(this);
    }

    /**
     * Share web links
     * @param title
     * @param url
     */
    public void sharedLink(String title, String url) {
        mBridge.sharedLink(this, title, url);
    }

    /**
     * Share local images
     * @param title
     * @param localPath
     */
    public void sharedPictureLocal(String title, String localPath) {
        mBridge.sharedPictureLocal(this, title, localPath);
    }

    /**
     * Share web images
     * @param title
     * @param url
     */
    public void sharedPictureUrl(String title, String url) {
        mBridge.sharedPictureUrl(this, title, url);
    }

    /**
     * Share local videos
     * @param title
     * @param localPath
     * @param coverPath
     */
    public void sharedVideo(String title, String localPath, String coverPath) {
        mBridge.sharedVideo(this, title, localPath, coverPath);
    }

    /**
     * Display push messages at designated times
     * @param id                Push ID 
     * @param seconds           Time after which it will be displayed, in seconds
     * @param iconName          Icon name
     * @param title             Messge title
     * @param jsonContent       Message content, in JSON format
     */
    public void showNotification(int id, int seconds, String iconName, String title, String jsonContent) {
        mBridge.showNotification(this, id, seconds, iconName, title, jsonContent);
    }

    /**
     * Cancel push messages
     * @param ids Push ids. 
     */
    public void cancelNotification(int[] ids) {
        mBridge.cancelNotification(this, ids);
    }


    /**
     * Display customer messages
     */
    public void customServer() {
        mBridge.customServer(this);
    }

    /**
     * Fringe screen
     */
    public void requestNotch() {
        mBridge.deviceNotch(this);
    }

    /**
     * Get extensions
     * @param key
     * @param params
     */
    public void requestExtend(String key, String params) {
        mBridge.getExtend(this, key, params);
    }

    /**
     * Get store data
     * @param key what you want the data indexed by
     */
    public void requestStorage(String key) {
        mBridge.getStorage(this, key);
    }

    /**
     * Store data
     * @param key      what you want the data indexed by
     * @param value    defined by the integrating party
     */
    public void requestSetStorage(String key, String value) {
        mBridge.setStorage(this, key, value);
    }

    /**
     * Log business information.
     * @param businessInfo
     */
    public void logMulti(String businessInfo) {
        BambooAnalytics.get().logMulti(this, businessInfo);
    }

    /**
     * Download the game's resources in the background; progress, completion and failure come back as
     * onBackgroundDownloadProgress / onBackgroundDownloadCompleted / onBackgroundDownloadFailed.
     * @param taskArrayJson [{"Index","Url","FilePath","ExpectedSize","ExpectedHash"}, ...]
     */
    public void requestBackgroundDownload(String taskArrayJson) {
        mBridge.startBackgroundDownload(this, taskArrayJson);
    }

    /**
     * Query the downloaded bytes of each task.
     * @param taskArrayJson the same task array as requestBackgroundDownload
     * @return {"status","taskArray":[{"Index","DownloadedBytes"}]}
     */
    public String queryBackgroundDownload(String taskArrayJson) {
        return mBridge.queryBackgroundDownload(this, taskArrayJson);
    }

    /**
     * Query multiple product information.
     * @param data comma-separated product ids
     */
    public void querySkuDetail(String data) {
        SDKLog.i(TAG, "querySkuDetail: " + data);

        // Split on commas without trimming. "a, b" gives "a" and " b", "a,b," gives "a" and "b",
        // "" gives one empty id, and null throws.
        mBridge.querySkuDetail(this, data.split(","));
    }

    /**
     * Returns 1 after forwarding when the type is supported, 0 otherwise.
     */
    public int callFunc(int type) {
        SDKLog.d("bamboounity", "is called:FuncType:" + type+",isFuncSupport:" + isFuncSupport(type));
        if (isFuncSupport(type)) {
            mBridge.openPage(this, type, null);
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * jsonParams is only logged. The return is 1 when supported and 0 otherwise.
     */
    public int callFunc(int type, String jsonParams) {
        SDKLog.d("bamboounity", "is called:" + jsonParams);
        if(isFuncSupport(type)) {
            SDKLog.d("bamboounity","is isFuncSupport:" + isFuncSupport(type));
            mBridge.customServer(this);
            return 1;
        }
        else {
            return 0;
        }
    }

    public void showMsg(String json) {
        SDKLog.d("unity.support fromUnity", json);
    }

    public void setUnityGameObjectName(String name) {
        mBridge.setUnityGameObjectName(name);
    }

    /**
     * Obtain the SDK channel name.
     * @return
     */
    public String getChannelName() {
        return AppConfig.getInstance().getSdkChannel();
    }

    /**
     * Exit the game
     */
    public void exitGame() {
        SDKLog.d("bamboounity", "\u8c03\u7528\u4e86exitGame()");
        this.finish();
        // Ends the process right after finish is requested, so later lifecycle callbacks such as
        // onDestroy are not guaranteed to run.
        System.exit(0);
    }

    /**
     * Compliance agreement
     * @param isAgree Agree = true Disagree = false
     */
    public void acceptAgreement(boolean isAgree) {
        Sdk.getInstance().acceptAgreement(this, isAgree);
    }

    /**
     * Update the orientation according to the channel configuration.
     */
    private void updateOrientation() {
        // Only ever forces landscape, never portrait. Nothing changes when the config is not
        // landscape or the screen is already landscape.
        if (AppConfig.getInstance().isLandscape()
                && SystemHelper.getScreenOrientation(this) != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
