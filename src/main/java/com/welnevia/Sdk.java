/*
 * Lazily built, process-wide singleton that is the SDK's single public entry point. The
 * constructor loads the channel adapter for the channel configured in AppConfig. It also fixes the
 * strategy once: cloud when the package is a cloud-service package, local otherwise. Most
 * business, lifecycle and language calls are forwarded unchanged to that strategy; channel feature
 * queries and channel functions go straight to the adapter, and device level and memory go to
 * DeviceHelper. It also holds mutable SDK-wide state (init and awaiting-agreement flags, current
 * role, token, user info, advert and inherit ids), read and written through plain accessors with
 * no locking.
 */
package com.welnevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welnevia.cloud.CloudGameManager;
import com.welnevia.listener.AppUpdateListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.model.BBPresetProperties;
import com.welnevia.model.BambooUserInfo;
import com.welnevia.strategy.CloudSdkStrategy;
import com.welnevia.strategy.LocalSdkStrategy;
import com.welnevia.strategy.SdkStrategy;
import com.welnevia.ui.GameWindowManager;
import com.welnevia.utils.Helper;
import com.selteto.common.ActivityManager;
import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;
import java.util.Locale;

/**
 * SDK 对外统一入口类。
 * <p>
 * 职责：持有单例 + 持有当前 {@link ChannelInterface} 渠道实现 +
 * 根据 {@link CloudGameManager#isCloudServicePackage()} 选择并持有 {@link SdkStrategy}（云游戏 / 本地），
 * 业务 API 委派给策略执行。
 * <p>
 * 同时保存 SDK 级全局状态字段（isSdkInit / acceptAgreement / bambooUserInfo 等）。
 */
public class Sdk {

    private static final String TAG = Sdk.class.getSimpleName();

    /**
     * volatile is required by the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees the fields the constructor set.
     */
    private static volatile Sdk _instance = null;

    // SDK 级全局状态
    public BambooUserInfo bambooUserInfo;
    /**
     * Public fields that are also exposed through getAdvertId/getInheritId and their setters, so
     * both routes read and write the same value.
     */
    public String mAdvertId;
    public String mInheritId;
    public final static String MODLE = "WelneViaAndroid";
    public boolean acceptAgreement;

    /**
     * SharedPreferences key for the stored agreement-acceptance flag; logoutWithoutPop resets it
     * to false.
     */
    private final static String KEY_ACCEPT_AGREEMENT = "AcceptAgreement";

    /**
     * Null until getBambooNotification first creates it; later calls reuse the same instance.
     */
    private BambooNotification mNotification;
    /**
     * Stays null until getGameWindowManager is called, so showLoading and hideLoading do nothing
     * before then.
     */
    private GameWindowManager mGameWindowManager;
    private String taLoginId = "";
    private RoleInfo currentRoleInfo;
    /**
     * init does not set this flag; only setSdkInit changes it, so callers must set it themselves
     * once initialization has finished.
     */
    private boolean isSdkInit = false;
    private boolean isAwaitAgreement;
    private String currentToken = "";
    private BBPresetProperties presetProperties;

    /**
     * Set once in the constructor, so the channel cannot be switched without a new process.
     */
    public final ChannelInterface channelAdapter;
    /**
     * Chosen once at construction; a later change in the cloud-package check does not switch an
     * existing instance to the other strategy.
     */
    private final SdkStrategy strategy;

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private Sdk() {
        // 按 AppConfig 中的渠道加载渠道实现
        channelAdapter = Helper.LoadAdapter(AppConfig.getInstance().getSdkChannel());
        // 按环境装配策略：云游戏包使用云端策略，否则使用本地策略
        if (CloudGameManager.isCloudServicePackage()) {
            strategy = new CloudSdkStrategy();
        } else {
            strategy = new LocalSdkStrategy();
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock after the first creation, and the
     * inner check stops two racing threads from each building an instance.
     */
    public static Sdk getInstance() {
        if (_instance == null) {
            synchronized (Sdk.class) {
                if (_instance == null) {
                    _instance = new Sdk();
                }
            }
        }
        return _instance;
    }

    /**
     * The cloud game manager is initialized (with a null second argument) before the strategy, so
     * strategy initialization runs after it.
     */
    public void init(Activity activity) {
        CloudGameManager.get().init(activity, null);
        strategy.init(activity);
    }

    // ==================== 对外业务 API（委派给策略） ====================

    // ----- 配置/功能支持查询 -----

    public BambooNotification getBambooNotification() {
        if (mNotification == null){
            mNotification = new BambooNotification();
        }
        return mNotification;
    }

    /**
     * Answered by the channel adapter rather than the strategy, so the result is the same in cloud
     * and local modes.
     */
    public FunctionStated getFunctionStated() {
        return channelAdapter.hasSupport();
    }

    // ----- 协议 -----

    public void acceptAgreement(Activity activity, boolean isPreSet) {
        strategy.acceptAgreement(activity, isPreSet);
    }

    // ----- 通知 -----

    public void showNotification(Activity context, int id, int delay, String contentTitle, String contentText, String targetUrl) {
        strategy.showNotification(context, id, delay, contentTitle, contentText, targetUrl);
    }

    public void cancelNotification(Context context, List<Integer> ids) {
        strategy.cancelNotification(context, ids);
    }

    // ----- 账号 -----

    public void accountInherit(Activity activity) {
        strategy.accountInherit(activity);
    }

    public void appStoreComment(Activity activity) {
        strategy.appStoreComment(activity);
    }

    /**
     * Same as the two-argument overload with a null listener.
     */
    public void channelAppUpdate(final Activity activity){
        channelAppUpdate(activity, null);
    }

    public void channelAppUpdate(final Activity activity, AppUpdateListener listener){
        strategy.channelAppUpdate(activity, listener);
    }

    /**
     * Goes to the adapter directly, bypassing the strategy; the function name and arguments are
     * passed through unchanged.
     */
    public void invokeChannelFunction(Activity activity, String functionName, Object... data) {
        channelAdapter.invoke(activity, functionName, data);
    }

    public void enableFloatBall(final Activity activity,final boolean enable) {
        strategy.enableFloatBall(activity, enable);
    }

    public void login(Activity activity) {
        strategy.login(activity);
    }

    public void loginWithType(Activity activity, int type) {
        strategy.loginWithType(activity, type);
    }

    public void userCenter(Activity activity) {
        strategy.userCenter(activity);
    }

    public void shared(Activity activity, SharedContent content, SharedCallback callback) {
        strategy.shared(activity, content, callback);
    }

    public void customServer(Activity activity) {
        strategy.customServer(activity);
    }

    public void guestUpgrade(Activity activity) {
        strategy.guestUpgrade(activity);
    }

    public void logout(Activity activity, boolean hideLoading, boolean isLogout) {
        strategy.logout(activity, hideLoading, isLogout);
    }

    public void logoutWithoutPop(Activity activity) {
        // Clears the stored agreement acceptance before logging out with hideLoading false and
        // isLogout false.
        SPHelper.saveParams(activity, KEY_ACCEPT_AGREEMENT, false);
        strategy.logout(activity, false, false);
    }

    // ----- 角色 / 数据 -----

    public void setRoleInfo(Activity activity, RoleInfo roleInfo, int type) {
        strategy.setRoleInfo(activity, roleInfo, type);
    }

    public void getExtend(Activity activity, String key, String defaultValue){
        strategy.getExtend(activity, key, defaultValue);
    }

    // ----- 存储 -----

    public void getStorage(Activity activity, String transParams) {
        strategy.getStorage(activity, transParams);
    }

    public void setStorage(Activity activity, String key, String value) {
        strategy.setStorage(activity, key, value);
    }

    // ----- 支付 -----

    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        strategy.pay(activity, orderInfo, roleInfo);
    }

    public void querySkuDetail(String[] skuIds, int requestCode) {
        strategy.querySkuDetail(skuIds, requestCode);
    }

    // ----- 后台下载 -----

    public void sendBackgroundDownloadIfPresent() {
        strategy.sendBackgroundDownloadIfPresent();
    }

    // ----- 退出 -----

    public void exit(Activity activity) {

        strategy.exit(activity);
    }

    // ==================== Activity 透传接口（委派策略，按模式分支） ====================

    public void onRestart(Activity activity) {
        strategy.onRestart(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        strategy.onNewIntent(activity, intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        strategy.onActivityResult(activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        strategy.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    // ==================== 语言 ====================

    public void changeLanguage(Context context, Locale locale){
        strategy.changeLanguage(context, locale);
    }

    public void setLanguage(Context context,String language) {
        strategy.setLanguage(context, language);
    }

    // ==================== UI 辅助 ====================

    public void showLoading(Activity activity){
        // Shows loading only if the activity is valid and the window manager already exists;
        // otherwise the call is dropped.
        if(ActivityManager.isValid(activity)){
            if(mGameWindowManager != null){
                mGameWindowManager.showLoading(activity);
            }
        }
    }

    public void hideLoading() {
        if(mGameWindowManager != null){
            mGameWindowManager.hideLoading();
        }
    }

    public GameWindowManager getGameWindowManager() {
        // Built on first use from the activity that Common's activity manager currently holds;
        // later calls return the same manager even if that activity has changed.
        if (mGameWindowManager == null) {
            Activity activity = Common.get().getActivityManager().getActivity();
            mGameWindowManager = new GameWindowManager(activity);
        }
        return mGameWindowManager;
    }

    // ==================== 其他 API ====================

    public void orderQuery(String tOrderid, WelneViaListener<JSONHelper> listener) {
        strategy.orderQuery(tOrderid, listener);
    }

    public void openPage(Activity activity, int type, String url) {
        strategy.openPage(activity, type, url);
    }

    public String getDeviceLevel(Activity activity) {
        // Converts the value from DeviceHelper.judgeDeviceLevel to a String; the activity argument
        // is not read.
        return String.valueOf(DeviceHelper.judgeDeviceLevel());
    }

    public int getProcessMemory(Activity activity) {
        return DeviceHelper.getProcessMemory();
    }

    public void openAppStore(Activity activity) {
        strategy.openAppStore(activity);
    }

    public void deviceNotch(Activity activity) {
        strategy.deviceNotch(activity);
    }

    // ==================== SDK 级全局状态 ====================

    public boolean isSdkInit() {
        return isSdkInit;
    }

    public void setSdkInit(boolean sdkInit) {
        isSdkInit = sdkInit;
    }

    public RoleInfo getCurrentRoleInfo() {
        return currentRoleInfo;
    }

    public void setCurrentRoleInfo(RoleInfo currentRoleInfo) {
        this.currentRoleInfo = currentRoleInfo;
    }

    public boolean isAwaitAgreement() {
        return isAwaitAgreement;
    }

    public void setAwaitAgreement(boolean awaitAgreement) {
        isAwaitAgreement = awaitAgreement;
    }

    public String getCurrentToken() {
        return currentToken;
    }

    public void setCurrentToken(String currentToken) {
        this.currentToken = currentToken;
    }

    public BambooUserInfo getBambooUserInfo() {
        return bambooUserInfo;
    }

    public void setBambooUserInfo(BambooUserInfo bambooUserInfo) {
        this.bambooUserInfo = bambooUserInfo;
    }

    /**
     * 获取uid。
     */
    public int getUid(){
        // The uid comes from DeviceInfo, not from the stored bambooUserInfo.
        return DeviceInfo.getUserId();
    }

    public String getAdvertId() {
        return mAdvertId;
    }

    public void setAdvertId(String advertId) {
        mAdvertId = advertId;
    }

    public String getInheritId() {
        return mInheritId;
    }

    public void setInheritId(String inheritId) {
        mInheritId = inheritId;
    }
}
