/*
 * Loads the SDK's app settings from a JSON asset into one process-wide object that the rest of the
 * SDK reads through getters. init checks the APK signature, stores the Context, and passes the
 * JSON text to parseConfig, which assigns each field from its key or a default; the text is
 * decrypted from app_config.enc or read from plain app_config.json. getChannelFromLocal belongs
 * after init, because it merges the media source and ad position from three places, in this order
 * of priority: values saved in SharedPreferences, values encoded in the package channel, and
 * values given by the config. The save methods persist new values through the stored Context, so
 * they have no effect until init has stored one.
 */
package com.selteto.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.selteto.common.channel.ChannelReaderUtil;
import com.selteto.common.security.ApkSignerVerifier;
import com.selteto.common.security.AppConfigCrypto;
import com.selteto.common.util.log.SDKLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    private static final String TAG = "AppConfig";
    private static final String ENCRYPTED_CONFIG_FILE = "app_config.enc";
    private static final String PLAIN_CONFIG_FILE = "app_config.json";
    /**
     * Created lazily by getInstance; until init runs it carries only the field initializers and
     * the constructor presets.
     */
    private static AppConfig instance;

    private Context currentContext;
    private boolean isInit = false;
    /**
     * Stays false unless is_over_sea is present. It picks the regional TA URL in the parseConfig
     * fallback and the built-in pay URLs in getPayCallbackUrl and getPayRefererUrl.
     */
    private boolean isOverseas; // 是否海外 默认国内
    private boolean isOpenAuth; // 是否打开实名认证
    private boolean isMiniGameOpen = false; // 是否打开了小游戏
    private boolean isPayTest; // 是否为测试状态
    /**
     * These three switches are ints read with getInt; isLogDebug, isClosePay and isCloseRegister
     * return true only for exactly 1, so a configured 2 or -1 behaves like 0.
     */
    private int isLogDebug = 0; // 日志打印开关 0表示关闭 1表示开启
    private int isClosePay = 0; // 支付渠道开关 0表示开启 1表示关闭
    private int isCloseRegister = 0; // 注册开关 0表示开启 1表示关闭
    private String sdkChannel = ""; // sdk初始化渠道
    private String channel = ""; // 包渠道
    /**
     * Set from source_channel in parseConfig or by setSourceChannel, and whichever runs last wins;
     * parseConfig writes it only when the key exists.
     */
    private String sourceChannel = ""; // sdk启动渠道
    private String mediaSource = ""; // 媒体渠道
    /**
     * mediaSource and adPosition hold the effective values picked by getChannelFromLocal or
     * replaced by saveMediaSource. The two *Config fields below keep only what the JSON gave and
     * serve as the last fallback.
     */
    private String adPosition = ""; // 广告位标识
    private String mediaSourceConfig = ""; // 配置中的媒体渠道
    private String adPositionConfig = ""; // 配置中的广告位标识
    /**
     * Static fields, filled from SharedPreferences by getChannelFromLocal and updated by
     * saveFirstChannel; they stay empty until one of those runs.
     */
    private static String firstChannel = ""; // 最初的媒体渠道
    private static String firstPosition = ""; // 最初的广告位标识
    private static String firstPackage = ""; // 最初的包渠道
    /**
     * Kept as "1002" unless app_id is configured; isInterceptOutsideClick compares against this
     * field.
     */
    private String appId = "1002"; // 注册为合作方之后会生成
    private String channelAppId = "1001"; // 注册渠道为合作方之后会生成
    private String channelAppKey = ""; // 注册渠道为合作方之后会生成
    private String merchantId = ""; // 注册为合作方之后会生成
    private String taAppId = ""; // TA appId
    private String taServerUrl; // TA上报域名
    private String baAppKey = ""; // 八爪鱼AppKey
    private String baAppId = ""; // 八爪鱼AppId
    private String baServerUrl; // 八爪鱼上报域名
    private String facebookAppId = "";
    private String firebaseAppId = "";
    private String appsflyerDevKey = "";
    private String logUrl = "";
    private String bambooUrl = "";
    private String zhuziUrl = "";
    private String zhuziChannel; // SDK渠道标识
    private String advertChannel; // 广告渠道
    private String advertApiChannel; // 广告渠道API
    private String advertChannelId; // 广告渠道AppId
    private String advertChannelKey; // 广告渠道AppKey
    private String gdtUserActionSetId; // 腾讯用户行为Id
    private String gdtAppSecretKey; // 腾讯Key
    private String appStore; // 市场包标识
    private boolean isFastLogin = false; // 是否一键登录
    private boolean isReportActivate; // 是否上报激活数据
    public String qqAppId;
    public String wxAppId;

    private boolean mEnableGuest = true; // 注册和登录是否允许游客
    private boolean mEnablePasswordLogin = true; // 注册和登录是否允许账号/密码
    private boolean mEnableEmailAccount = false; // 是否启用邮箱登入注册功能
    private boolean verifyEmailCode; // 是否需要在输入注册/忘记密码邮箱时判断mEnableEmailAccount验证
    private boolean mEnableMobileLogin = true; // 注册和登录是否允许手机号
    private boolean mEnableQQLogin = false; // 注册和登录是否允许 QQ
    private boolean mEnableWxLogin = false; // 注册和登录是否允许微信
    private boolean mEnableFacebookLogin = true; // 注册和登录是否允许 Facebook
    private boolean mEnableGoogleLogin = true; // 注册和登录是否允许 Google

    private String localPhoneAppId = "";

    /**
     * Name of the SharedPreferences file shared by getChannelFromLocal, saveMediaSource and
     * saveFirstChannel. They use the keys media_source, ad_position, first_channel, first_position
     * and first_package.
     */
    private final String SourceName = "local_source";
    private String mAiHelperAppKey;
    private String mAiHelperAppId;
    private boolean mAiHelperSupport; // 是否支持 AiHelper
    private boolean mAwaitAgreement; // 是否等待 SDK 协议页面调用
    private boolean networkDiagnosis; // 是否开启网络检测
    private boolean isDev = false; // true 表示测试环境
    private String adjustToken; // adjust token

    private boolean isShowLoginTitle;
    private String agreementUrl = ""; // 用户协议链接
    private String privacyUrl = ""; // 隐私协议链接

    private boolean isTimeSync = true; // 是否开启时间拉取
    /**
     * The default of 300 applies until time_sync_second is configured; no range check is made on
     * the configured int.
     */
    private int timeSyncSecond = 300; // 拉取时间时长
    private boolean mCloudServerPackage; // 是否是云服务打包
    /**
     * Only setPackageType writes this and parseConfig never touches it. It is independent of
     * mCloudServerPackage, which comes from cloud_server_package.
     */
    private String mPackageType;
    private String zhuziTimeZone = "GMT+08"; // 默认中国时区
    private boolean isApiAttribution; // 是否API接口归因
    // 登录渠道
    private String[] loginType;
    private boolean mEarth2Login;
    private boolean isLandscape;
    private boolean switchAccountAndRestart; // 是否切换账号后重启游戏
    private boolean mOnlyPhoneNumberLogin; // 是否仅允许手机号登录
    private String payCallbackUrl;
    private String payRefererUrl;
    private String seAppId;
    private String payChannel;
    /**
     * Boxed, so it is null before init; isUseChannelAgreement reads null as false.
     */
    private Boolean useChannelAgreement; // 是否使用接入方的协议
    private boolean useUnityFragmentActivity;
    private String buglyAppId = "";
    public String crashSightAppId = "";

    private String pushMiId; // 小米推送AppId
    private String pushMiKey; // 小米推送AppKey
    private String pushMzId; // 魅族推送AppId
    private String pushMzKey; // 魅族推送AppKey
    private String pushOppoId; // OPPO推送AppId
    private String pushOppoKey; // OPPO推送AppKey
    private String pushMobAppKey;
    private String pushMobAppSecret;

    private String douyinClientKey; // 抖音登录AppKey

    private String weiboAppKey; // 微博登录AppKey
    private String weiboRedirectUrl; // 微博登录回调地址
    private String weiboScope; // 微博登录权限

    private String taptapClientId; // TapTap登录ClientId
    private String taptapClientToken; // TapTap登录ClientToken

    private boolean enableFloatBall; // 是否开启悬浮球

    public boolean showRecentAccount; // 是否显示最近登录账号, 默认false

    public static class LoginType {
        public static final String MoMoYu = "MoMoYu";
        public static final String HaoYouKuaiBao = "HaoYouKuaiBao";
        public static final String TapTap = "TapTap";
    }

    /**
     * Plain string constants; setPackageType accepts any string, so nothing checks that the stored
     * type is one of these.
     */
    public static class PackageType {
        public static final String GeneralPackage = "GeneralPackage";
        public static final String CloudServicePackage = "CloudServicePackage";
        public static final String CloudFullPackage = "CloudFullPackage";
        public static final String MicroPackage = "MicroPackage";
    }

    /**
     * Needs no Context, so it can be called before init; the returned object then holds defaults
     * only.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Server URLs are preset so the getters return a value before init. parseConfig clears
     * taServerUrl and refills it after parsing.
     */
    private AppConfig() {
        taServerUrl = "https://receiver-ta.studio.example";
        baServerUrl = "https://collect.studio.example";
    }

    public void init(final Context context) {
        SDKLog.d(TAG, "init: " + isInit);
        if (isInit) return;
        // The check runs before isInit is set, so if verifyOrThrow throws, the flag stays false
        // and a later init call tries again.
        ApkSignerVerifier.verifyOrThrow(context);
        // Set before the asset is read, so a missing or undecryptable config is logged once and
        // never retried. The fields then keep their initializers and constructor presets.
        isInit = true;
        // Kept for saveMediaSource and saveFirstChannel, which return early while it is null.
        currentContext = context;

        try {
            // JSON syntax and type errors are caught inside parseConfig, so only asset and
            // decryption failures reach the handlers below.
            parseConfig(new StringBuilder(readAppConfigJson(context)));
        } catch (IOException e) {
            // Also reached when neither asset exists or when listing the assets fails. The message
            // names app_config.enc even when the plain fallback was the file that could not be
            // opened.
            SDKLog.e(TAG, "app_config.enc not found, Please confirm that app config has been generated into assets");
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            SDKLog.e(TAG, "app_config.enc decrypt failed");
            e.printStackTrace();
        }
    }

    /**
     * Prefers the encrypted asset; the plain file is read, as UTF-8, only when app_config.enc is
     * not listed.
     */
    private String readAppConfigJson(Context context) throws IOException, GeneralSecurityException {
        AssetManager assets = context.getAssets();
        if (hasAsset(assets, ENCRYPTED_CONFIG_FILE)) {
            return AppConfigCrypto.decrypt(readAssetBytes(assets, ENCRYPTED_CONFIG_FILE), context);
        }
        SDKLog.w(TAG, "app_config.enc not found, fallback to legacy app_config.json");
        // If app_config.json is absent too, assets.open throws an IOException that init reports.
        return new String(readAssetBytes(assets, PLAIN_CONFIG_FILE), StandardCharsets.UTF_8);
    }

    /**
     * Scans only the top level of the assets root, so a file inside an assets subfolder is not
     * found; a null listing counts as absent.
     */
    private boolean hasAsset(AssetManager assets, String fileName) throws IOException {
        String[] assetFiles = assets.list("");
        if (assetFiles == null) {
            return false;
        }
        for (String assetFile : assetFiles) {
            if (fileName.equals(assetFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks; try-with-resources closes both
     * streams even when a read throws.
     */
    private byte[] readAssetBytes(AssetManager assets, String fileName) throws IOException {
        try (InputStream input = assets.open(fileName);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int length;
            // read may return fewer bytes than the buffer holds, so each pass copies only length
            // bytes; -1 marks the end of the stream.
            while ((length = input.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    public boolean isOverseas() {
        return isOverseas;
    }

    public String getAppsflyerDevKey() {
        return appsflyerDevKey;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getFireBaseAppId() {
        return firebaseAppId;
    }

    public boolean isOpenAuth() {
        return isOpenAuth;
    }

    public boolean isLogDebug() {
        return isLogDebug == 1;
    }

    /**
     * Survives init only when the config lacks is_log_debug; otherwise parseConfig overwrites it.
     */
    public void setLogDebug(int isDebug) {
        isLogDebug = isDebug;
    }

    public String getSdkChannel() {
        return sdkChannel;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * A value set before init is replaced if the config has source_channel.
     */
    public void setSourceChannel(String value) {
        sourceChannel = value;
    }

    public String getSourceChannel() {
        return sourceChannel;
    }

    public String getMediaSource() {
        return mediaSource;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public String getFirstChannel() {
        return firstChannel;
    }

    public String getFirstPosition() {
        return firstPosition;
    }

    public String getFirstPackage() {
        return firstPackage;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannelAppId() {
        return channelAppId;
    }
    public String getChannelAppKey() {
        return channelAppKey;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTaAppId() {
        return taAppId;
    }

    public String getTaServerUrl() {
        return taServerUrl;
    }

    public String getBaAppId() {
        return baAppId;
    }

    public String getBaServerUrl() {
        return baServerUrl;
    }

    public String getLocalPhoneAppId() {
        return localPhoneAppId;
    }

    public boolean isPayTest() {
        return isPayTest;
    }

    public boolean isClosePay() {
        return isClosePay == 1;
    }

    public boolean isMiniGameOpen() {
        return isMiniGameOpen;
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    /**
     * Survives init unless is_mini_game_open is configured.
     */
    public void setMiniGameOpen(boolean miniGameOpen) {
        isMiniGameOpen = miniGameOpen;
    }

    public boolean isCloseRegister() {
        return isCloseRegister == 1;
    }

    public String getBaAppKey() {
        return baAppKey;
    }

    public String getLogUrl() {
        return logUrl;
    }

    public String getBambooUrl() {
        return bambooUrl;
    }

    public String getZhuziUrl() {
        return zhuziUrl;
    }

    /**
     * parseConfig assigns advertChannel unconditionally, so a value set before init is lost.
     * getChannelFromLocal reads it to decide whether to parse the package channel.
     */
    public void setAdvertChannel(String value) {
        advertChannel = value;
    }

    public String getAdvertChannel() {
        return advertChannel;
    }

    public void setAdvertApiChannel(String value) {
        advertApiChannel = value;
    }

    public String getAdvertApiChannel() {
        return advertApiChannel;
    }

    public void setAdvertChannelId(String value) {
        advertChannelId = value;
    }

    public String getAdvertChannelId() {
        return advertChannelId;
    }

    public String getAdvertChannelKey() {
        return advertChannelKey;
    }

    public String getGdtUserActionSetId() {
        return gdtUserActionSetId;
    }

    public String getGdtAppSecretKey() {
        return gdtAppSecretKey;
    }

    public String getAppStore() {
        return appStore;
    }

    /**
     * Kept through init unless ba_app_key is configured.
     */
    public void setBaAppKey(String baAppKey) {
        this.baAppKey = baAppKey;
    }

    public String getZhuziTimeZone() {
        return zhuziTimeZone;
    }

    public boolean getIsTimeSync() {
        return isTimeSync;
    }

    public int getTimeSyncSecond() {
        return timeSyncSecond;
    }

    public boolean isEnableEmailAccount() {
        return mEnableEmailAccount;
    }

    /**
     * @param enable 是否启用邮箱注册登录功能
     */
    public void setEnableEmailAccount(boolean enable) {
        // parseConfig always reassigns this from enable_email_login, so calling the setter before
        // init has no lasting effect.
        mEnableEmailAccount = enable;
    }

    public boolean getIsFastLogin() {
        return isFastLogin;
    }

    /**
     * Survives init unless is_fast_login is configured.
     */
    public void setIsFastLogin(boolean fastLogin) {
        isFastLogin = fastLogin;
    }

    public boolean isEnableMobileLogin() {
        return mEnableMobileLogin;
    }

    public boolean isVerifyEmailCode() {
        return verifyEmailCode;
    }

    public boolean getIsDev() {
        return isDev;
    }

    public String getBuglyAppId() {
        return buglyAppId;
    }

    /**
     * Survives init unless zhuzi_time_zone is configured; the format is not checked.
     */
    public void setZhuziTimeZone(String timezone) {
        this.zhuziTimeZone = timezone;
    }

    public String getAiHelperAppKey() {
        return mAiHelperAppKey;
    }

    public String getAiHelperAppId() {
        return mAiHelperAppId;
    }

    public boolean getAiHelperSupport() {
        return mAiHelperSupport;
    }

    public boolean isAwaitAgreement() {
        return mAwaitAgreement;
    }

    public boolean isNetworkDiagnosis() {
        return networkDiagnosis;
    }

    public boolean isShowLoginTitle() {
        return isShowLoginTitle;
    }

    /**
     * parseConfig resets this from show_login_title with a default of true, so only calls made
     * after init last.
     */
    public void setShowLoginTitle(boolean show) {
        isShowLoginTitle = show;
    }

    public boolean enableFloatBall() {
        return  enableFloatBall;
    }

    public String[] getLoginType() {
        return loginType;
    }

    public String getAdjustToken() {
        return adjustToken;
    }

    public boolean isApiAttribution() {
        return isApiAttribution;
    }

    public boolean isEnableGuest() {
        return mEnableGuest;
    }

    /**
     * Overwritten from enable_guest, default true, when init parses the config.
     */
    public void enableGuest(boolean enable) {
        mEnableGuest = enable;
    }

    public boolean isEnablePasswordLogin() {
        return mEnablePasswordLogin;
    }

    /**
     * Overwritten from enable_password_login, default true, when init parses the config.
     */
    public void enablePasswordLogin(boolean enable) {
        mEnablePasswordLogin = enable;
    }

    public boolean isEnableFacebookLogin() {
        return mEnableFacebookLogin;
    }

    public boolean isEnableQQLogin() {
        return mEnableQQLogin;
    }

    public boolean isEnableWxLogin() {
        return mEnableWxLogin;
    }

    public boolean isEnableGoogleLogin() {
        return mEnableGoogleLogin;
    }

    public boolean isCloudServicePackage() {
        return mCloudServerPackage;
    }

    public void setPackageType(String packageType) {
        this.mPackageType = packageType;
    }

    public String getPackageType() {
        return mPackageType;
    }

    public String getPushMiId() {
        return pushMiId;
    }

    public String getPushMiKey() {
        return pushMiKey;
    }

    public String getPushMeizuId() {
        return pushMzId;
    }

    public String getPushMeizuKey() {
        return pushMzKey;
    }

    public String getPushOppoId() {
        return pushOppoId;
    }

    public String getPushOppoKey() {
        return pushOppoKey;
    }

    public String getPushMobAppKey() {
        return pushMobAppKey;
    }

    public String getPushMobAppSecret() {
        return pushMobAppSecret;
    }

    public String getDouyinClientKey() {
        return douyinClientKey;
    }

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public String getWeiboScope() {
        return weiboScope;
    }

    public String getTaptapClientId() {
        return taptapClientId;
    }

    public String getTaptapClientToken() {
        return taptapClientToken;
    }

    public boolean getEarth2Login() {
        return mEarth2Login;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public boolean isSwitchAccountAndRestart() {
        return switchAccountAndRestart;
    }

    public boolean onlyPhoneNumberLogin() {
        return mOnlyPhoneNumberLogin;
    }

    public String getZhuziChannel() {
        return zhuziChannel;
    }

    public boolean isReportActivate() {
        return isReportActivate;
    }

    // 判断是否屏蔽掉按钮以外区域
    public boolean isInterceptOutsideClick() {
        // True only when the configured app_id equals this literal; with the default appId it
        // returns false.
        return "1037".equals(appId);
    }

    public String getPayCallbackUrl() {
        // parseConfig stores an empty string when pay_callback_url is absent, and a null or empty
        // value falls back to a built-in URL chosen by isOverseas. getInstance returns this same
        // object, so the region choice only reflects the config after init.
        if (payCallbackUrl == null || payCallbackUrl.isEmpty()) {
            return AppConfig.getInstance().isOverseas() ? "https://sdk-wv.studio.example/#/globalPay/return/StudioPayment" : "https://sdk-wv.studio.example/payReturnV2.html";
        } else {
            return payCallbackUrl;
        }
    }

    public String getPayRefererUrl() {
        // Same fallback rule as getPayCallbackUrl, using pay_referer_url.
        if (payRefererUrl == null || payRefererUrl.isEmpty()) {
            return AppConfig.getInstance().isOverseas() ? "gamesdk.studio-global.example" : "gamesdk.studio.example";
        } else {
            return payRefererUrl;
        }
    }

    // 获取第三方支付的AppId
    public String getSeAppId() {
        return seAppId;
    }

    public String getPayChannel() {
        return payChannel;
    }

    // 是否需要使用游戏自己的协议
    public boolean isUseChannelAgreement() {
        return useChannelAgreement != null && useChannelAgreement;
    }

    public boolean isUseUnityFragmentActivity() {
        return useUnityFragmentActivity;
    }

    /**
     * Reads SharedPreferences on each call and recomputes mediaSource and adPosition. Call it
     * after init, since advertChannel and the *Config fields come from parseConfig.
     */
    public void getChannelFromLocal(final Context context) {
        // 获取渠道来源信息
        SharedPreferences preferences = context.getSharedPreferences(SourceName, Context.MODE_PRIVATE);
        String locMediaSource = preferences.getString("media_source", "");
        String locAdPosition = preferences.getString("ad_position", "");
        // These static fields are replaced by what is stored, and become empty if nothing has been
        // saved yet.
        firstChannel = preferences.getString("first_channel", "");
        firstPosition = preferences.getString("first_position", "");
        firstPackage = preferences.getString("first_package", "");

        // 获取包渠道信息
        String packMediaSource = "";
        String packAdPosition = "";
        // advertChannel is null before init, so the package channel is ignored until parseConfig
        // sets advert_channel to "package".
        if ("package".equals(advertChannel)) {
            String packageChannel = ChannelReaderUtil.getChannel(context);
            if (packageChannel != null) {
                // "abc__123" gives media "abc" and position "123", and "a__b__c" drops "c". "abc"
                // and "abc__" split to one element, because split drops trailing empty strings, so
                // the whole string becomes the position. "__123" yields an empty media source,
                // which falls through to the config value.
                String[] array = packageChannel.split("__");
                if (array.length >= 2) {
                    packMediaSource = array[0];
                    packAdPosition = array[1];
                } else {
                    // 无分隔符时整个包渠道作为广告位标识
                    packAdPosition = packageChannel;
                }
            }
        }

        // 获取渠道优先级（本地 > 包 > 配置）
        if (!locMediaSource.equals("")) {
            // Example: nothing saved, package channel "abc__123", config media_source "xyz" gives
            // mediaSource "abc" and adPosition "123". After saveMediaSource stores "m", the next
            // call returns "m", since saved values win.
            mediaSource = locMediaSource;
        } else if (!packMediaSource.equals("")) {
            mediaSource = packMediaSource;
        } else {
            mediaSource = mediaSourceConfig;
        }

        // 获取AdPosition优先级（本地 > 包 > 配置）
        if (!locAdPosition.equals("")) {
            adPosition = locAdPosition;
        } else if (!packAdPosition.equals("")) {
            adPosition = packAdPosition;
        } else {
            // adPositionConfig is "" unless ad_position was configured, so adPosition can end up
            // empty.
            adPosition = adPositionConfig;
        }
    }

    /**
     * Returns without effect before init stores a Context. Null or empty values are skipped, so a
     * saved value cannot be cleared here. Each accepted value is set in memory at once and written
     * with apply, which persists asynchronously.
     */
    public void saveMediaSource(String newMediaSource, String as, String newAdPosition) {
        if (currentContext == null) return;
        SharedPreferences preferences = currentContext.getSharedPreferences(SourceName, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(newMediaSource)) {
            mediaSource = newMediaSource;
            preferences.edit().putString("media_source", newMediaSource).apply();
        }
        if (!TextUtils.isEmpty(newAdPosition)) {
            adPosition = newAdPosition;
            preferences.edit().putString("ad_position", newAdPosition).apply();
        }
    }

    /**
     * Each of the three values is handled on its own; for example ("a", "", null) updates only
     * first_channel. Like saveMediaSource, it does nothing before init and cannot clear a stored
     * value.
     */
    public void saveFirstChannel(String channel, String position, String pkg) {
        if (currentContext == null) return;
        SharedPreferences preferences = currentContext.getSharedPreferences(SourceName, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(channel)) {
            firstChannel = channel;
            preferences.edit().putString("first_channel", channel).apply();
        }
        if (!TextUtils.isEmpty(position)) {
            firstPosition = position;
            preferences.edit().putString("first_position", position).apply();
        }
        if (!TextUtils.isEmpty(pkg)) {
            firstPackage = pkg;
            preferences.edit().putString("first_package", pkg).apply();
        }
    }

    /**
     * Keys are read in order inside one try, so a JSONException stops at the failing key. Fields
     * assigned before it keep their new values, and later ones keep whatever they held. The TA URL
     * fallback after the catch runs either way.
     */
    private void parseConfig(final StringBuilder content) {

        // Cleared so that, when ta_server_url is absent, the fallback below chooses by region
        // instead of keeping the constructor's domestic preset.
        taServerUrl = "";
        try {
            // Text that is not a JSON object, such as an empty string, throws here and leaves
            // every other field unchanged.
            JSONObject jsonObject = new JSONObject(content.toString());

            // 邮箱功能使能
            mEnableEmailAccount = jsonObject.optBoolean("enable_email_login", false);

            // 是否对注册/忘记密码界面输入的邮箱进行验证
            verifyEmailCode = jsonObject.optBoolean("verify_email_code", true);

            // AiHelper 配置
            mAiHelperAppKey = jsonObject.optString("ai_helper_key");
            // optString without a fallback returns an empty string for a missing key, so these
            // fields are not null once this point is reached.
            mAiHelperAppId = jsonObject.optString("ai_helper_id");
            mAiHelperSupport = jsonObject.optBoolean("ai_helper_support", true);

            // 是否开启实名认证
            isOpenAuth = jsonObject.optBoolean("is_open_auth", true);

            // 是否等待 Agreement 调用
            mAwaitAgreement = jsonObject.optBoolean("await_agreement", false);

            // 是否开启网络检测
            networkDiagnosis = jsonObject.optBoolean("network_diagnosis", false);

            // 登录页面是否显示标题
            isShowLoginTitle = jsonObject.optBoolean("show_login_title", true);

            // 广告渠道信息加载
            advertChannel = jsonObject.optString("advert_channel", "");
            advertChannelId = jsonObject.optString("advert_channel_id", "");
            advertChannelKey = jsonObject.optString("advert_channel_key", "");
            gdtUserActionSetId = jsonObject.optString("gdt_user_action_set_id", "");
            gdtAppSecretKey = jsonObject.optString("gdt_app_secret_key", "");
            advertApiChannel = jsonObject.optString("advert_api_channel", "");

            // 是否启用悬浮球
            enableFloatBall = jsonObject.optBoolean("enable_float_ball");

            // adjust token
            adjustToken = jsonObject.optString("adjust_token");

            // 推送
            pushMiId = jsonObject.optString("push_mi_id");
            pushMiKey = jsonObject.optString("push_mi_key");
            pushMzId = jsonObject.optString("push_meizu_id");
            pushMzKey = jsonObject.optString("push_meizu_key");
            pushOppoId = jsonObject.optString("push_oppo_id");
            pushOppoKey = jsonObject.optString("push_oppo_key");
            pushMobAppKey = jsonObject.optString("push_mob_app_key");
            pushMobAppSecret = jsonObject.optString("push_mob_app_secret");

            // 抖音登录
            douyinClientKey = jsonObject.optString("douyin_client_key");

            // 微博登录
            weiboAppKey = jsonObject.optString("weibo_app_key");
            weiboRedirectUrl = jsonObject.optString("weibo_redirect_url");
            weiboScope = jsonObject.optString("weibo_scope");

            // TapTap 登录
            taptapClientId = jsonObject.optString("taptap_client_id");
            taptapClientToken = jsonObject.optString("taptap_client_token");

            isApiAttribution = jsonObject.optBoolean("api_attribution", false);
            mEnableGuest = jsonObject.optBoolean("enable_guest", true);
            mEnableMobileLogin = jsonObject.optBoolean("enable_mobile_login", true);
            mEnablePasswordLogin = jsonObject.optBoolean("enable_password_login", true);
            mEnableQQLogin = jsonObject.optBoolean("enable_qq_login", false);
            mEnableWxLogin = jsonObject.optBoolean("enable_wx_login", false);
            mCloudServerPackage = jsonObject.optBoolean("cloud_server_package", false);
            mEarth2Login = jsonObject.optBoolean("earth2_login", false);
            isLandscape = jsonObject.optBoolean("is_landscape", true);
            switchAccountAndRestart = jsonObject.optBoolean("switch_account_restart", false);
            mEnableFacebookLogin = jsonObject.optBoolean("enable_facebook_login", true);
            mEnableGoogleLogin = jsonObject.optBoolean("enable_google_login", true);
            mOnlyPhoneNumberLogin = jsonObject.optBoolean("only_phone_number_login", false);

            // 支付渠道回调
            payCallbackUrl = jsonObject.optString("pay_callback_url", "");
            payRefererUrl = jsonObject.optString("pay_referer_url", "");
            seAppId = jsonObject.optString("se_app_id", "");
            payChannel = jsonObject.optString("pay_channel", "");

            // Falls back to "studio" when zhuzi_channel is absent.
            zhuziChannel = jsonObject.optString("zhuzi_channel", "studio");
            isReportActivate = jsonObject.optBoolean("is_report_activate", false);
            qqAppId = jsonObject.optString("qq_app_id");
            wxAppId = jsonObject.optString("wx_app_id");
            crashSightAppId = jsonObject.optString("crash_sight_app_id", "");
            showRecentAccount = jsonObject.optBoolean("show_recent_account");
            useChannelAgreement = jsonObject.optBoolean("use_channel_agreement", false);
            useUnityFragmentActivity = jsonObject.optBoolean("use_unity_fragment_activity", false);

            JSONArray loginTypeArray = jsonObject.optJSONArray("login_type");
            // An empty or missing login_type leaves loginType as it was, which is null on the
            // first parse.
            if (loginTypeArray != null && loginTypeArray.length() > 0) {
                loginType = new String[loginTypeArray.length()];
                for (int index = 0; index < loginTypeArray.length(); index++) {
                    loginType[index] = loginTypeArray.getString(index);
                }
            }

            // sdkChannel
            if (jsonObject.has("sdk_channel")) {
                sdkChannel = jsonObject.getString("sdk_channel");
            }

            // channel
            if (jsonObject.has("channel")) {
                channel = jsonObject.getString("channel");
            }

            // bambooUrl
            if (jsonObject.has("bamboo_url")) {
                bambooUrl = jsonObject.getString("bamboo_url");
            }

            // zhuziUrl
            if (jsonObject.has("zhuzi_url")) {
                zhuziUrl = jsonObject.getString("zhuzi_url");
            }

            // sourceChannel
            if (jsonObject.has("source_channel")) {
                sourceChannel = jsonObject.getString("source_channel");
            }

            // mediaSource
            if (jsonObject.has("media_source")) {
                mediaSourceConfig = jsonObject.getString("media_source");
            }

            // adPosition
            if (jsonObject.has("ad_position")) {
                adPositionConfig = jsonObject.getString("ad_position");
            }

            // appId
            if (jsonObject.has("app_id")) {
                appId = jsonObject.getString("app_id");
            }

            // channelAppId
            if (jsonObject.has("channel_app_id")) {
                channelAppId = jsonObject.getString("channel_app_id");
            }

            // channelAppKey
            if (jsonObject.has("channel_app_key")) {
                channelAppKey = jsonObject.getString("channel_app_key");
            }

            //  merchantId
            if (jsonObject.has("channel_merchant_id")) {
                merchantId = jsonObject.getString("channel_merchant_id");
            }

            // TA 信息
            if (jsonObject.has("ta_app_id")) {
                taAppId = jsonObject.getString("ta_app_id");
            }
            if (jsonObject.has("ta_server_url")) {
                // A present but empty ta_server_url is replaced by the regional fallback below.
                taServerUrl = jsonObject.getString("ta_server_url");
            }

            // 八爪鱼信息
            if (jsonObject.has("ba_app_key")) {
                baAppKey = jsonObject.getString("ba_app_key");
            }
            if (jsonObject.has("ba_app_id")) {
                baAppId = jsonObject.getString("ba_app_id");
            }
            if (jsonObject.has("ba_server_url")) {
                // Unlike the TA URL, this has no regional fallback; without ba_server_url the
                // constructor preset stays.
                baServerUrl = jsonObject.getString("ba_server_url");
            }

            // isOverseas
            if (jsonObject.has("is_over_sea")) {
                // Parsed before the fallback below reads it. If parsing aborts earlier, isOverseas
                // stays false and the domestic TA URL is chosen.
                isOverseas = jsonObject.getBoolean("is_over_sea");
            }

            // 是否为测试状态
            if (jsonObject.has("is_pay_test")) {
                isPayTest = jsonObject.getBoolean("is_pay_test");
            }

            // 注册开关 0表示开启 1表示关闭
            if (jsonObject.has("is_close_register")) {
                isCloseRegister = jsonObject.getInt("is_close_register");
            }

            // 支付开关 0表示开启 1表示关闭
            if (jsonObject.has("is_close_pay")) {
                isClosePay = jsonObject.getInt("is_close_pay");
            }

            // 日志打印开关 0表示关闭 1表示开启
            if (jsonObject.has("is_log_debug")) {
                isLogDebug = jsonObject.getInt("is_log_debug");
            }

            // appsflyer
            if (jsonObject.has("appsflyer_dev_key")) {
                appsflyerDevKey = jsonObject.getString("appsflyer_dev_key");
            }

            // Facebook
            if (jsonObject.has("facebook_app_id")) {
                facebookAppId = jsonObject.getString("facebook_app_id");
            }

            // Firebase
            if (jsonObject.has("firebase_app_id")) {
                firebaseAppId = jsonObject.getString("firebase_app_id");
            }

            if (jsonObject.has("log_url")) {
                logUrl = jsonObject.getString("log_url");
            }

            // 时区
            if (jsonObject.has("zhuzi_time_zone")) {
                zhuziTimeZone = jsonObject.getString("zhuzi_time_zone");
            }

            if (jsonObject.has("is_fast_login")) {
                isFastLogin = jsonObject.getBoolean("is_fast_login");
            }

            //  app store
            if (jsonObject.has("app_store")) {
                appStore = jsonObject.getString("app_store");
            }

            // buglyId
            if (jsonObject.has("bugly_appid")) {
                buglyAppId = jsonObject.getString("bugly_appid");
            }

            if (jsonObject.has("is_time_sync")) {
                isTimeSync = jsonObject.getBoolean("is_time_sync");
            }

            if (jsonObject.has("time_sync_second")) {
                // getInt accepts numeric strings such as "60" as well as JSON numbers.
                timeSyncSecond =   jsonObject.getInt("time_sync_second");
            }

            if (jsonObject.has("local_phone_appid")) {
                localPhoneAppId = jsonObject.getString("local_phone_appid");
            }

            if (jsonObject.has("is_dev")) {
                isDev =   jsonObject.getBoolean("is_dev");
            }

            if (jsonObject.has("is_mini_game_open")) {
                isMiniGameOpen = jsonObject.getBoolean("is_mini_game_open");
            }

            if (jsonObject.has("agreement_url")) {
                agreementUrl = jsonObject.getString("agreement_url");
            }

            if (jsonObject.has("privacy_url")) {
                privacyUrl = jsonObject.getString("privacy_url");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the try, even when parsing failed. For example, is_over_sea true with no
        // ta_server_url selects the global receiver; otherwise the domestic one is used.
        if (TextUtils.isEmpty(taServerUrl)) {
            if (isOverseas) {
                taServerUrl = "https://receiver.ta.studio-global.example/";
            } else {
                taServerUrl = "https://receiver-ta.studio.example";
            }
        }
    }

}
