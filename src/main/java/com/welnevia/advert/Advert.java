/*
 * Collects game and account events, forwards them to a list of child AdvertInterface trackers,
 * tracks them in ThinkingAnalytics and turns selected events into ad attribution reports.
 * attachBaseContext must run first, because it builds the child list that nearly every other
 * method iterates. acceptAgreement then creates the ThinkingAnalytics instance inside a BambooTask
 * and loads the old-data attribution config; before that, calls reach only the children. taEvent
 * is the central path: it renames, checks the old-data rule, runs the cross-day replay, forwards
 * to children, maps preset events to advertAttribute and finally tracks to ThinkingAnalytics.
 * Cross-day state lives in eventMap, curEventDay and the "cross_day" preferences, and retention
 * counters live in per-account "login_day:" preferences.
 */
package com.welnevia.advert;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import cn.thinkingdata.analytics.TDFirstEvent;
import cn.thinkingdata.analytics.TDPresetProperties;
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK;

import com.welnevia.AdvertInterface;
import com.welnevia.BambooAnalytics;
import com.welnevia.advert.helper.AdvertLifecycleHelper;
import com.welnevia.advert.util.OptionalAdvertLoader;
import com.welnevia.listener.AdvertListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.FCMNotificationListener;
import com.welnevia.model.BBPresetProperties;
import com.selteto.common.AppConfig;
import com.selteto.common.BambooTask;
import com.selteto.common.Common;
import com.selteto.common.exception.ErrorReporter;
import com.selteto.common.helper.CpsInfoData;
import com.selteto.common.helper.CpsInfoUtil;
import com.selteto.common.helper.DeviceHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.helper.SpecialCodeUtil;
import com.selteto.common.helper.TimeHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.net.TaPropertiesParam;
import com.selteto.common.util.SdkUtil;
import com.selteto.common.util.log.SDKLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every forwarding method below dereferences advertInterfaceArrayList, so calling any of them
 * before attachBaseContext throws a NullPointerException.
 */
public class Advert implements AdvertInterface {
    private static final String TAG = "AdvertCN";
    /**
     * Event and property names for the one-off module version report sent from
     * trackSdkModuleVersions.
     */
    private static final String EVENT_SDK_MODULE_VERSIONS = "sdk_module_versions";
    private static final String PROP_SDK_MODULE_COUNT = "sdk_module_count";
    private static final String PROP_SDK_MODULE_VERSIONS_JSON = "sdk_module_versions_json";
    /**
     * Holds the latest properties of bamboo_account_login and bamboo_role_enter, keyed by event
     * name. Each new event of either name replaces its entry, and crossDayEvent replays the stored
     * entries when a new day starts.
     */
    private final HashMap<String, JSONObject> eventMap = new HashMap<>();
    /**
     * Preference file that holds the AcceptAgreement flag and the cached "advert_match" data read
     * by roleSetOnce.
     */
    public static final String SP_NAME = "zhuzi_game_sdk";
    /**
     * Built once per instance in acceptAgreement and reused on later calls. After
     * ThinkingAnalytics starts it also carries ta_distinct_id, and its string goes to
     * advertListener as "Referrer".
     */
    private JSONHelper initProperties;
    /**
     * Set only in init. While it is null, tickRetention, crossDayEvent and setCrossDay do nothing.
     */
    private Context appContext;
    private AdvertListener advertListener;

    /**
     * Stays null until the acceptAgreement task creates it, so most calls guard with a null check
     * and otherwise reach only the children.
     */
    private ThinkingAnalyticsSDK mThinkingAnalytics;
    /**
     * Ad position handed to lifecycleHelper.activeByDeviceId. initAttr sets it from the channel
     * attribution, and acceptAgreement sets it for the "package" advert channel; otherwise it
     * stays empty.
     */
    private String packageAdPosition = "";
    /**
     * In-memory only: it starts false in every process and turns true when acceptAgreement runs,
     * even when the stored AcceptAgreement preference is already true.
     */
    private boolean mIsAcceptAgreement;

    /**
     * The callback routes the helper's events back through this class, so they get the same
     * renaming, cross-day, child forwarding and attribution handling as any other event.
     */
    private final AdvertLifecycleHelper lifecycleHelper = new AdvertLifecycleHelper(new AdvertLifecycleHelper.Callback() {
        @Override
        public void taEvent(String eventName, JSONObject properties) {
            Advert.this.taEvent(eventName, properties);
        }

        @Override
        public void taUserSetOnce(JSONObject properties) {
            Advert.this.taUserSetOnce(properties);
        }

        @Override
        public boolean isAcceptAgreement() {
            // The helper sees the in-memory flag, not the stored preference.
            return mIsAcceptAgreement;
        }
    });

    // 广告归因渠道
    private BambooAttribution bambooAttribution;

    /**
     * Kept here and also passed to every child.
     */
    private FCMNotificationListener notificationListener;

    /**
     * Created anew by each attachBaseContext call, in this order: Adjust, AppsFlyer, the cps-group
     * trackers, then Huawei. Forwarding follows that order.
     */
    private ArrayList<AdvertInterface> advertInterfaceArrayList;

    /**
     * Resolved lazily from AppConfig's zhuzi time zone by the first crossDayEvent or setCrossDay
     * call, then reused.
     */
    private TimeZone timeZone;

    /**
     * Day string last recorded or replayed in this process; it lets crossDayEvent return before
     * reading preferences.
     */
    private String curEventDay;

    @Override
    public void applicationCreate(Context context, AdvertListener listener) {
        this.advertListener = listener;
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.applicationCreate(context, listener);
        }
        // 这里加载广告归因 API的安全so
        if (AdvertHelper.isApiAttribution() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            SDKLog.d(TAG, "loadLibrary msaoaidsec ");
            try {
                String channel = AppConfig.getInstance().getSourceChannel();
                // Substring matches: a channel such as "cn_bl_test" counts as bilibili. The empty
                // branches mean these channels skip the native load.
                if (channel.contains("cn_bl") || channel.contains("bilibili")) {
                } else if (channel.contains("samsung")) {
                } else if (channel.contains("sanxiang")) {
                } else {
                    System.loadLibrary("msaoaidsec");
                }
            } catch (Exception | UnsatisfiedLinkError e) {
                // A missing native library is an Error, not an Exception: the start goes on without it.
                e.fillInStackTrace();
            }
        }
    }

    /**
     * Builds the child list from configuration: a tracker is added only when its key or group is
     * present. Calling this again discards the previous children.
     */
    @Override
    public void attachBaseContext(Context context) {
        // 收集全局异常
        boolean acceptAgreement = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean("AcceptAgreement", false);
        if (acceptAgreement) {
            BuglyHelper.initBugly(context);
        }
        // CpsInfoUtil must be initialised before getCpsInfo below reads the cps group.
        CpsInfoUtil.init(context);
        advertInterfaceArrayList = new ArrayList<>();
        String adjustToken = AppConfig.getInstance().getAdjustToken();
        if(adjustToken != null && !adjustToken.isEmpty()) {
            advertInterfaceArrayList.add(new AdjustAdvert());
        }
        String afDevKey = AppConfig.getInstance().getAppsflyerDevKey();
        if(afDevKey != null && !afDevKey.isEmpty()) {
            advertInterfaceArrayList.add(new AFAdvert());
        }
        // "tt" adds Bytedance and, when allowed, Reyun; "gdt" adds GDT; "ks" or any other
        // non-empty group adds Reyun when it is configured; an empty group adds nothing.
        String cpsGroup = CpsInfoUtil.getCpsInfo(context).getCpsGroup();
        if ("tt".equals(cpsGroup)) {
            OptionalAdvertLoader.addBytedanceAdvert(advertInterfaceArrayList);
            OptionalAdvertLoader.addReyunAdvertForBytedanceIfAllowed(context, advertInterfaceArrayList);
        } else if ("gdt".equals(cpsGroup)) {
            OptionalAdvertLoader.addGdtAdvert(advertInterfaceArrayList);
        } else if ("ks".equals(cpsGroup)) {
            OptionalAdvertLoader.addReyunAdvertIfConfigured(advertInterfaceArrayList);
        } else if (!cpsGroup.isEmpty()) {
            OptionalAdvertLoader.addReyunAdvertIfConfigured(advertInterfaceArrayList);
        }
        if ("huawei".equals(AppConfig.getInstance().getSdkChannel())) {
            try {
                // Loaded by reflection, so the Huawei module may be absent. A failure is printed
                // and start-up goes on without it.
                AdvertInterface huaweiAnalytics = (AdvertInterface) Class.forName("com.welnevia.huawei.HuaweiAnalytics").newInstance();
                advertInterfaceArrayList.add(huaweiAnalytics);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                e.printStackTrace();
            }
        }
        // Children receive attachBaseContext only after the whole list is built.
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.attachBaseContext(context);
        }
    }

    @Override
    public void init(Context context, WelneViaListener<Void> listener) {
        SDKLog.i(TAG, "INIT Version:1.0.29");
        this.appContext = context;
        boolean acceptAgreement = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getBoolean("AcceptAgreement", false);
        if (acceptAgreement) {
            BuglyHelper.initBugly(context);
        }
        listener.onComplete(null); //不需要阻塞
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.init(context, listener); //SDK初始化如果需要隐私同意则放在acceptAgreement处理
        }
    }

    /**
     * FCM消息监听设置
     */
    @Override
    public void setFCMNotificationListener(FCMNotificationListener listener) {
        this.notificationListener = listener;
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.setFCMNotificationListener(listener);
        }
    }

    /**
     * 广告归因初始化
     */
    @Override
    public void initAttribution(Activity activity) {
    }

    @Deprecated
    private void initAttr(Activity activity){
        if(bambooAttribution != null){
            return;
        }

        String advertChannel = AppConfig.getInstance().getAdvertChannel();
        String humChannel = CpsInfoUtil.getHumChannelByReflection(activity);
        // A non-empty hum channel becomes the super property bytedance_channel.
        if(!humChannel.isEmpty()){
            JSONHelper humData = new JSONHelper();
            humData.put("bytedance_channel", humChannel);
            BambooAnalytics.get().setBBSuperProperties(humData.jsonObject());
        }

        String className = "";
        // "tt" with a hum channel containing "xt" or "zb" adds a Reyun child instead of an
        // attribution object. Other "tt" channels and "gdt" load a class by reflection, "ks" uses
        // ApiAttribution directly, and any other channel leaves bambooAttribution null.
        if(advertChannel.equals("tt")){
            if(humChannel.contains("xt") || humChannel.contains("zb") ){
                OptionalAdvertLoader.addReyunAdvertIfConfigured(advertInterfaceArrayList);
            }else{
                className = "com.welnevia.bytedance.BytedanceAttribution";
            }
        }else if (advertChannel.equals("gdt")){
            className = "com.welnevia.tencent.TencentAttribution";
        } else if (advertChannel.equals("ks")) {
            bambooAttribution = new ApiAttribution();
        } else {
            className = "";
        }
        try {
            // An empty class name skips reflection, which keeps bambooAttribution as it was.
            if (className.length() > 1) {
                Class<?> cls = Class.forName(className);
                bambooAttribution = (BambooAttribution) cls.newInstance();
            }
        } catch (Exception e) { e.printStackTrace(); }
        // The string initChannel returns becomes packageAdPosition; an exception leaves the
        // earlier value.
        if (bambooAttribution != null){
            try {
                // 渠道归因初始化
                packageAdPosition = bambooAttribution.initChannel(activity);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    @Override
    public void activeAttribution(Activity activity){
        // 渠道归因设备激活
        if(bambooAttribution != null){
            String stated = bambooAttribution.sendActive(activity, AppConfig.getInstance().isLogDebug());
            JSONHelper properties = new JSONHelper();
            properties.put("stated",stated);
            taEvent("sdk_attribution_active", properties.jsonObject());
        }
    }

    @Override
    public void acceptAgreement(Activity activity, WelneViaListener<Void> listener) {
        SDKLog.i(TAG, "acceptAgreement: ");
        mIsAcceptAgreement = true;
        Context context = activity.getApplicationContext();
        // The channel is loaded before the task so that getSourceChannel inside it sees the local
        // value.
        AppConfig.getInstance().getChannelFromLocal(context);
        BambooTask.addATask(() -> {
            BuglyHelper.initBugly(context);
            Common.get().init(context);
            Network.init();
            String sourceChannel = AppConfig.getInstance().getSourceChannel();
            String adPosition = AppConfig.getInstance().getAdPosition();
            try {
                // Built only on the first call. Later calls start ThinkingAnalytics again with the
                // same properties.
                if(initProperties == null){
                    initProperties = new JSONHelper();
                    initProperties.put("source_channel", sourceChannel);
                    initProperties.put("channel", AppConfig.getInstance().getChannel());
                    CpsInfoUtil.appendCpsInitProperties(context, initProperties);
                    if ("CloudFullPackage".equals(AppConfig.getInstance().getPackageType())) initProperties.put("cloud_full_package", 1);
                }
                mThinkingAnalytics = AdvertHelper.initThinkingAnalytics(context, initProperties.jsonObject());
                // The cached presets belong to the previous instance, so they are dropped and
                // rebuilt on the next lookup.
                taEventPresetPropertiesCache = null;
                if(mThinkingAnalytics != null){
                    // TaPropertiesParam can now pull the merged properties string from
                    // buildTaPropertiesContent.
                    TaPropertiesParam.setProvider(this::buildTaPropertiesContent);
                    String distinctId = mThinkingAnalytics.getDistinctId();
                    initProperties.put("ta_distinct_id",distinctId);
                    // DeviceInfo receives the ThinkingAnalytics device id and distinct id.
                    DeviceInfo.setDeviceIds(mThinkingAnalytics.getDeviceId(),distinctId);
                    trackSdkModuleVersions(context);
                }
                Common.get().acceptAgreement();
                // The old-data attribution config is loaded only for the "zhuzi" SDK channel;
                // elsewhere the addiction fields stay empty and that check never fires.
                if(AppConfig.getInstance().getSdkChannel().equals("zhuzi")){
                    loadAppConfig();
                }
                // 激活事件追加ba_ad_position字段
                JSONHelper userSetOnce = new JSONHelper();
                userSetOnce.put("ads_os",0);
                // Only the "package" advert channel records ba_ad_position and replaces
                // packageAdPosition with the configured ad position.
                if("package".equals(AppConfig.getInstance().getAdvertChannel())){
                    userSetOnce.put("ba_ad_position",adPosition);
                    packageAdPosition = adPosition;
                }
                taUserSetOnce(userSetOnce.jsonObject());
                // 记录上一次跨天时间
                setCrossDay();
                lifecycleHelper.activeByDeviceId(activity ,context, packageAdPosition);
            } catch (Exception e){
                e.printStackTrace();
            }

            advertListener.onComplete("Referrer", initProperties.toString());

            // Storing the flag lets the next attachBaseContext and init start Bugly before any
            // agreement.
            SharedPreferences sharedPreferences = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("AcceptAgreement",true).apply();
            SDKLog.i(TAG,"Advert AcceptAgreement Done");
            // The caller's listener is completed first; the children then receive acceptAgreement
            // with the same listener.
            listener.onComplete(null);
            for (AdvertInterface advertInterface : advertInterfaceArrayList) {
                advertInterface.acceptAgreement(activity, listener);
            }
        });

    }

    /**
     * Sends one event to ThinkingAnalytics only, not through taEvent, so the children and
     * attribution never see it. An empty version map sends nothing. Example: {"core-lib":"1.2"}
     * gives sdk_module_count 1, sdk_module_core_lib "1.2" and sdk_module_versions_json
     * {"core-lib":"1.2"}.
     */
    private void trackSdkModuleVersions(Context context) {
        if(mThinkingAnalytics == null) {
            return;
        }
        try {
            Map<String, String> moduleVersions = SdkUtil.getAllModuleVersions(context);
            if(moduleVersions.isEmpty()) {
                return;
            }
            JSONObject properties = new JSONObject();
            JSONObject versionsMap = new JSONObject();
            properties.put(PROP_SDK_MODULE_COUNT, moduleVersions.size());
            for(Map.Entry<String, String> entry : moduleVersions.entrySet()) {
                String moduleName = entry.getKey();
                String moduleVersion = entry.getValue();
                properties.put(buildSdkModuleVersionKey(moduleName), moduleVersion);
                versionsMap.put(moduleName, moduleVersion);
            }
            properties.put(PROP_SDK_MODULE_VERSIONS_JSON, versionsMap.toString());
            mThinkingAnalytics.track(EVENT_SDK_MODULE_VERSIONS, properties);
        } catch(Exception e) {
            // Failures are reported and printed, and start-up continues.
            ErrorReporter.reportException(TAG, "trackSdkModuleVersions", e);
            e.printStackTrace();
        }
    }

    /**
     * Dots and hyphens become underscores: "ad.core-x" becomes "sdk_module_ad_core_x". Two names
     * that differ only in those characters share one flat key, and the later one wins; the JSON
     * property keeps both.
     */
    private String buildSdkModuleVersionKey(String moduleName) {
        return "sdk_module_" + moduleName.replace('-', '_').replace('.', '_');
    }


    // 老数据归因配置
    private String addictionEventName = "";
    private String addictionFieldName = "";
    private String addictionFieldValue = "";
    /**
     * When AdvertHelper.isLoadConfig() is true, the rule comes from saved preferences. Otherwise
     * it is fetched from the server, and each non-empty value is saved for later starts. A failed
     * fetch leaves the fields unchanged.
     */
    private void loadAppConfig(){
        if(AdvertHelper.isLoadConfig()){
            addictionEventName = SPHelper.get("addiction_name","");
            addictionFieldName = SPHelper.get("addiction_field","");
            addictionFieldValue = SPHelper.get("addiction_value","");
        }else {
            Network.getAppConfig(new HttpCallback() {
                @Override
                public void onSuccess(String response) {
                    JSONHelper root = new JSONHelper(response);
                    JSONHelper data=root.getJSONObject("data");
                    if (data.has("checkAgreement")) {
                        // checkAgreement is stored with 0 as its default.
                        int checkAgreement = data.getInt("checkAgreement",0);
                        SPHelper.save("checkAgreement",checkAgreement);
                    }
                    if (data.has("addiction_name")) {
                        // A present but empty value still overwrites the field in memory, though
                        // it is not saved.
                        addictionEventName = data.getString("addiction_name");
                        if (!addictionEventName.isEmpty()) {
                            SPHelper.save("addiction_name", addictionEventName);
                        }
                    }
                    if (data.has("addiction_field")) {
                        addictionFieldName = data.getString("addiction_field");
                        if (!addictionFieldName.isEmpty()) {
                            SPHelper.save("addiction_field",addictionFieldName);
                        }
                    }
                    if (data.has("addiction_value")) {
                        addictionFieldValue = data.getString("addiction_value");
                        if (!addictionFieldValue.isEmpty()) {
                            SPHelper.save("addiction_value",addictionFieldValue);
                        }
                    }
                }
                @Override
                public void onFail(int code, String msg) {

                }
            });
        }
    }

    /**
     * 广告归因事件上报
     */

    private void advertAttribute(String attributionEvent, JSONHelper properties){
        // Purchase dedupe keeps every processed cp_order_id in one preference string joined with
        // "-". Example: "" then "A1" then "B2" gives "-A1-B2". An id counts as processed when
        // "-id-" stands in "-A1-B2-", so a second "A1", or a second "X-1", returns here before any
        // attribution. Purchases without an order id are never deduplicated.
        if("PURCHASE".equals(attributionEvent)) {
            // 订单号去重
            String cpOrderId = properties.getString("cp_order_id");
            // The id is recorded before any sending, so a purchase whose attribution fails later
            // still counts as processed.
            if(cpOrderId != null && !cpOrderId.isEmpty()){
                String oldCpOrderId = SPHelper.get("AdvertCPOrderId","");
                if(!oldCpOrderId.isEmpty()){
                    if ((oldCpOrderId + "-").contains("-" + cpOrderId + "-")) {
                        // 订单号重复不处理
                        return;
                    }
                }
                // The stored string only grows, one "-id" per new order.
                oldCpOrderId = oldCpOrderId + "-" + cpOrderId;
                SPHelper.save("AdvertCPOrderId",oldCpOrderId);
            }
        }
        // 广告归因
        if(bambooAttribution != null) {
            JSONHelper tracking = new JSONHelper();
            if("PURCHASE".equals(attributionEvent)) {
                try {
                    // Without a money value the purchase counts as 1.
                    int money = properties.getInt("money",1);
                    String cpOrderId = properties.getString("cp_order_id");
                    Network.deductPurchaseAttribution(cpOrderId,money, new WelneViaListener<String>() {
                        @Override
                        public void onError(int error, String error_msg) {
                            bambooAttribution.sendEvent(attributionEvent, properties);
                            reportPaymentAttribute(money,money,1,cpOrderId);
                        }
                        @Override
                        public void onComplete(String response) {
                            JSONHelper httpData = new JSONHelper(response);
                            JSONHelper interceptData = httpData.getJSONObject("data");
                            // An empty reply takes the same path as a failed request.
                            if(interceptData == null || interceptData.isEmpty()){
                                bambooAttribution.sendEvent(attributionEvent, properties);
                                reportPaymentAttribute(money,money,1,cpOrderId);
                                return;
                            }
                            // status takes precedence over is_callback, and the default is 1.
                            // Example: {"is_callback":0,"money":500} sets money to 500 in
                            // properties, sends no attribution, and reports attribution_money 500
                            // with is_intercept 0.
                            int callbackFlag = 1;
                            if(interceptData.has("status")){
                                callbackFlag = interceptData.getInt("status",1);
                            }else if (interceptData.has("is_callback")){
                                callbackFlag = interceptData.getInt("is_callback",1);
                            }
                            // -1 when the server gives no amount; only a positive amount replaces
                            // money in the properties passed on.
                            int attributedMoney = interceptData.opt("money",-1);
                            if (attributedMoney > 0){
                                properties.put("money",attributedMoney);
                            }
                            // Only flag 1 sends the attribution; 0 or any other value withholds
                            // it.
                            if (callbackFlag == 1) {
                                bambooAttribution.sendEvent(attributionEvent, properties);
                            }
                            // The deduction report is sent for every server reply, whether or not
                            // attribution was sent.
                            reportPaymentAttribute(money,attributedMoney,callbackFlag,cpOrderId);
                        }
                    });
                } catch (Exception e){
                    // If setting up the request throws, the event is sent directly without the
                    // server check.
                    e.printStackTrace();
                    bambooAttribution.sendEvent(attributionEvent, properties);
                    tracking.put("exception",e.getMessage());
                }
            } else{
                try{ bambooAttribution.sendEvent(attributionEvent, properties);}
                catch (Exception e){
                    e.printStackTrace();
                    tracking.put("exception",e.getMessage());
                }
            }
            // Only these three attribution events produce a TA tracking record; ACCOUNT_LOGIN,
            // RETENTION2 and REGISTER_ROLE do not.
            switch (attributionEvent) {
                case "REGISTER_ACCOUNT":
                    taEvent("sdk_attribution_register", tracking.jsonObject());
                    break;
                case "BAMBOO_ADDICTION":
                    taEvent("sdk_attribution_addiction", tracking.jsonObject());
                    break;
                case "PURCHASE":
                    taEvent("sdk_attribution_purchase", tracking.jsonObject());
                    break;
                default:
                    break;
            }
        }

        // 通用Api广告归因
        if(AdvertHelper.isApiAttribution() && "api".equals(AppConfig.getInstance().getAdvertChannel())) {
            int payAmount = 0;
            if ("PURCHASE".equals(attributionEvent)){
                payAmount = properties.getInt("money",0);
            }
            Network.advertEvent(attributionEvent,payAmount);
        }
    }

    /**
     * 上报支付拦截广告归因
     */
    private void reportPaymentAttribute(int realityMoney, int attributionMoney, int callbackFlag, String cpOrderId) {
        // realityMoney is the amount paid and attributionMoney the amount the server allowed, or
        // -1 when it gave none. callbackFlag is the server's callback flag.
        JSONHelper properties = new JSONHelper();
        properties.put("reality_money", realityMoney);
        properties.put("attribution_money", attributionMoney);
        properties.put("is_intercept", callbackFlag);
        properties.put("cp_order_id", cpOrderId);
        // Sent through taEvent, so the children and the cross-day check see it as well.
        taEvent("bamboo_pay_deduction", properties.jsonObject());
    }

    /**
     * 同步时间戳
     */
    private void syncServerTime(){
        String deviceID = mThinkingAnalytics.getDeviceId();
        if(deviceID.isEmpty()){
            return;
        }
        String host = AppConfig.getInstance().getTaServerUrl();
        Network.syncServerTime( host, deviceID, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                JSONHelper root = new JSONHelper(response);
                JSONHelper data = root.getJSONObject("data");
                long server_ms = data.getLong("server_ms",0L);
                long active_ms = data.getLong("device_active_ms",0L);
                // A zero or missing server time leaves the clock alone.
                if(server_ms > 0){
                    taCalibrateTime(server_ms);
                }
                // A positive activation time becomes the super property device_active_time, sent
                // to ThinkingAnalytics and every child.
                if(active_ms > 0){
                    // 设置设备激活时间
                    String timeDate = TimeHelper.getTimeByUnixMs(active_ms);
                    JSONHelper properties = new JSONHelper();
                    properties.put("device_active_time",timeDate);
                    setSuperProperties(properties.jsonObject());
                }
            }
            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * Event preset properties of the current ThinkingAnalytics instance. They are filled on first
     * use and cleared when acceptAgreement creates a new instance.
     */
    private volatile JSONObject taEventPresetPropertiesCache;

    @Override
    public BBPresetProperties getBBPresetProperties() {
        BBPresetProperties properties = new BBPresetProperties();
        if (null != mThinkingAnalytics) {
            TDPresetProperties tdPresetProperties = mThinkingAnalytics.getPresetProperties();
            properties.os = tdPresetProperties.os;
            properties.os_version = tdPresetProperties.osVersion;
            properties.device_id = tdPresetProperties.deviceId;
            properties.carrier = tdPresetProperties.carrier;
            properties.network_type = tdPresetProperties.networkType;
            properties.zone_offset = tdPresetProperties.zoneOffset;
            properties.distinct_id = mThinkingAnalytics.getDistinctId();
            properties.bundle_id = tdPresetProperties.bundleId;
            properties.app_version = tdPresetProperties.appVersion;
            properties.system_language = tdPresetProperties.systemLanguage;
            properties.manufacture = tdPresetProperties.manufacture;
            properties.device_model = tdPresetProperties.deviceModel;
            properties.screen_width = tdPresetProperties.screenWidth;
            properties.screen_height = tdPresetProperties.screenHeight;
            // 1 when DeviceHelper classifies the CPU name as a simulator, else 0.
            properties.is_simulator = DeviceHelper.isSimulator(DeviceHelper.getCpuName()) ? 1 : 0;
            properties.device_level = DeviceHelper.judgeDeviceLevel();
            properties.total_space = DeviceHelper.queryStorage().totalSpace;
            properties.total_memory = DeviceHelper.getTotalMemory();
            properties.refresh_rate = DeviceHelper.getRefreshRate();
            properties.app_version_code = PackageHelper.getAppVersionCode();
            properties.cpu_name = DeviceHelper.getCpuName();
        }
        return properties;
    }

    @Override
    public void setSuperProperties(JSONObject jsonObject) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.setSuperProperties(jsonObject);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.setSuperProperties(jsonObject);
        }
    }

    @Override
    public void taCalibrateTime(long server_ms) {
        if(AppConfig.getInstance().getIsTimeSync()){
            long currentTime = System.currentTimeMillis();
            boolean isDiff = Math.abs(currentTime - server_ms) > AppConfig.getInstance().getTimeSyncSecond() * 1000;
            if(isDiff){
                SDKLog.d(TAG,"time sync diff");
                if (null != mThinkingAnalytics) ThinkingAnalyticsSDK.calibrateTime(server_ms);
            }
        }
    }

    @Override
    public void taLogin(String userId) {
        BuglyHelper.setUserId(userId);
        BuglyHelper.setDeviceId(appContext);
        if (null != mThinkingAnalytics) mThinkingAnalytics.login(userId);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taLogin(userId);
        }
    }

    @Override
    public void unsetSuperProperty(String property) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.unsetSuperProperty(property);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            try {
                advertInterface.getClass().getMethod("unsetSuperProperty", String.class).invoke(advertInterface, property);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void taLogout() {
        unsetSuperProperty("bamboo_user_id");
        unsetSuperProperty("bamboo_open_id");
        unsetSuperProperty("bamboo_account_ctime");
        unsetSuperProperty("account_register_time");
        if (null != mThinkingAnalytics) mThinkingAnalytics.logout();
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taLogout();
        }
    }

    @Override
    public void taUserAdd(JSONObject properties) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_add(properties);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserAdd(properties);
        }
    }

    @Override
    public void taUserSet(JSONObject properties) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_set(properties);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserSet(properties);
        }
    }

    @Override
    public void taDeviceSet(JSONObject properties) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_set(properties);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taDeviceSet(properties);
        }
    }

    @Override
    public void taUserUnSet(String... fields) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_unset(fields);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserUnSet(fields);
        }
    }

    @Override
    public void taUserDelete() {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_delete();
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserDelete();
        }
    }

    @Override
    public void taUserAppend(JSONObject properties) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_append(properties);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserAppend(properties);
        }
    }

    @Override
    public void taUserUniqAppend(JSONObject properties) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_uniqAppend(properties);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserUniqAppend(properties);
        }
    }

    @Override
    public void taUserSetOnce(JSONObject properties) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.user_setOnce(properties);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.taUserSetOnce(properties);
        }
    }

    @Override
    public void taEvent(String eventName, JSONObject properties) {
        taEvent(eventName, properties, true);
    }

    /**
     * The replay in crossDayEvent passes isCross false so that replayed events do not start a new
     * replay.
     */
    public void taEvent(String eventName, JSONObject properties, boolean isCross) {
        // Decided from the name as received, before any renaming.
        boolean isAccountEvent = "bamboo_account_register".equals(eventName)
                || "bamboo_account_login".equals(eventName);
        // The rename comes first, so the children, attribution and ThinkingAnalytics all see
        // tutorial_completion.
        if(eventName.equals("af_tutorial_completion")){
            eventName = "tutorial_completion";
        }
        // 老数据导入统计判断
        if(!this.addictionEventName.isEmpty() && eventName.equals(this.addictionEventName)){
            if(this.addictionFieldName.isEmpty()){
                JSONHelper content = new JSONHelper(properties);
                advertAttribute("BAMBOO_ADDICTION", content);
            }else{
                try {
                    String fieldValue = properties.getString(this.addictionFieldName);
                    if(fieldValue.equals(this.addictionFieldValue)){
                        JSONHelper content = new JSONHelper(properties);
                        advertAttribute("BAMBOO_ADDICTION", content);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if(isCross){
            sendCrossEvent(eventName, properties);
        }
        // Account events get extra logs that trace their dispatch to each child.
        if(isAccountEvent) {
            SDKLog.i(TAG, "taEvent dispatch: eventName=" + eventName
                    + ", isCross=" + isCross
                    + ", advertCount=" + advertInterfaceArrayList.size()
                    + ", properties=" + properties);
        }

        // Every child receives every event, including those kept from ThinkingAnalytics.
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            if(isAccountEvent) {
                SDKLog.i(TAG, "taEvent forward: eventName=" + eventName
                        + ", advert=" + advertInterface.getClass().getSimpleName());
            }
            advertInterface.taEvent(eventName, properties);
        }

        // 记录角色ID服务器ID
        String roleId = "";
        String serverId = "";
        String roleLevel = "";
        // Any event name containing "bamboo_role_" is read. A missing key stops the reads: without
        // server_id, serverId and roleLevel stay empty and Bugly receives no role_id.
        if(eventName.contains("bamboo_role_")){
            try {
                roleId = properties.getString("role_id");
                serverId = properties.getString("server_id");
                roleLevel = properties.getString("role_level");
                BuglyHelper.setSdkExtraData(appContext, "role_id", roleId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // 增加预置事件
        switch (eventName) {
            case "bamboo_account_register": {
                advertAttribute("REGISTER_ACCOUNT", new JSONHelper(properties));
                break;
            }
            case "bamboo_account_login":
                // optString yields "" for a missing open_id, so such logins count retention under
                // the key "login_day:".
                String openId = properties.optString("open_id");
                advertAttribute("ACCOUNT_LOGIN", new JSONHelper().put("user_id", openId));
                BuglyHelper.setSdkExtraData(appContext, "open_id", openId);
                // Retention is counted on each login, and a retention event re-enters taEvent from
                // here.
                tickRetention(openId);
                break;
            case "retention2":
                advertAttribute("RETENTION2", new JSONHelper(properties));
                break;
            case "bamboo_role_create":
                // Role creation counts as the first device launch.
                deviceLaunch(true);
                JSONHelper uProperties = new JSONHelper();
                uProperties.put("user_os","Android");
                uProperties.put("server_id",serverId);
                // 绑定角色ID
                uProperties.put("role_id",properties.optString("role_id"));
                uProperties.put("role_create_time",properties.optString("role_create_time"));
                taUserSetOnce(uProperties.jsonObject());
                advertAttribute("REGISTER_ROLE", new JSONHelper(properties));
                break;
            case "bamboo_role_enter": {
                JSONHelper ruProperties = new JSONHelper();
                ruProperties.put("role_level", roleLevel);
                // Base64-encoded cps details are stored as a user property on role entry.
                ruProperties.put("bamboo_debug_trace", buildCpsDebugTrace());
                ruProperties.put("channel", AppConfig.getInstance().getChannel());
                ruProperties.put("cps", CpsInfoUtil.getCachedCpsInfo().getCps());
                taUserSet(ruProperties.jsonObject());
                // Only the zhuzi SDK channel sends full role details to the server.
                if (SpecialCodeUtil.isZhuziSdkChannel()) {
                    RoleInfo roleInfo = new RoleInfo();
                    roleInfo.setRoleId(roleId);
                    roleInfo.setServerId(serverId);
                    roleInfo.setRoleName(properties.optString("role_name"));
                    roleInfo.setRoleLevel(roleLevel);
                    roleInfo.setRolePower(properties.optString("role_power"));
                    roleInfo.setVipLevel(properties.optString("vip_level"));
                    roleInfo.setRoleBalance(properties.optString("role_balance"));
                    roleInfo.setRoleGender(properties.optString("role_gender"));
                    roleInfo.setRoleCreateTime(properties.optString("role_create_time"));
                    roleInfo.setServerName(properties.optString("server_name"));
                    roleInfo.setServerGroup(properties.optString("server_group"));
                    roleInfo.setServerArea(properties.optString("server_area"));
                    Network.roleSave(roleInfo);
                }
                break;
            }
            case "bamboo_pay_success": {
                advertAttribute("PURCHASE", new JSONHelper(properties));
                break;
            }
            case "bamboo_addiction":
                advertAttribute("BAMBOO_ADDICTION", new JSONHelper(properties));
                break;
            case "ta_app_start": {
                JSONHelper taProperties = new JSONHelper();
                taProperties.put("channel", AppConfig.getInstance().getChannel());
                taProperties.put("bamboo_debug_trace", buildCpsDebugTrace());
                taProperties.put("cps", CpsInfoUtil.getCachedCpsInfo().getCps());
                taUserSet(taProperties.jsonObject());
                break;
            }
        }
        // Blocked names never reach ThinkingAnalytics. bamboo_device_first is sent as a
        // first-event record.
        if (null != mThinkingAnalytics && shouldUploadToThinkingAnalytics(eventName)) {
            if("bamboo_device_first".equals(eventName)){
                mThinkingAnalytics.track(new TDFirstEvent(eventName,properties));
            }else {
                mThinkingAnalytics.track(eventName,properties);
            }
        }
    }

    /**
     * Events sent to the children and attribution but kept from ThinkingAnalytics.
     */
    private static final List<String> THINKING_ANALYTICS_BLOCKED_EVENTS = Arrays.asList(
            "bamboo_account_register"
    );

    private boolean shouldUploadToThinkingAnalytics(String eventName) {
        return !THINKING_ANALYTICS_BLOCKED_EVENTS.contains(eventName);
    }

    /**
     * Merges the presets, then super properties, which overwrite equal keys, then #account_id and
     * #distinct_id, with "" for empty values. Returns "" until ThinkingAnalytics exists.
     */
    private String buildTaPropertiesContent() {
        if (null == mThinkingAnalytics) {
            return "";
        }
        JSONObject propertiesJson = new JSONObject();
        // 1:预置属性
        mergeJSONObject(propertiesJson, getTaEventPresetProperties());
        // 2:公共事件属性
        mergeJSONObject(propertiesJson, mThinkingAnalytics.getSuperProperties());
        try {
            // 3: account_id & distinct_id
            String accountId = mThinkingAnalytics.getStatusAccountId();
            propertiesJson.put("#account_id", TextUtils.isEmpty(accountId) ? "" : accountId);
            String distinctId = mThinkingAnalytics.getDistinctId();
            propertiesJson.put("#distinct_id", TextUtils.isEmpty(distinctId) ? "" : distinctId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return propertiesJson.toString();
    }

    /**
     * 获取并缓存事件预置属性
     */
    private JSONObject getTaEventPresetProperties() {
        // Unsynchronised read of the volatile cache; concurrent first calls may each build the
        // object, and the last one written stays.
        JSONObject cached = taEventPresetPropertiesCache;
        if (cached != null) {
            return cached;
        }
        if (null == mThinkingAnalytics) {
            // A null result is not cached, so a later call tries again.
            return null;
        }
        TDPresetProperties presetProperties = mThinkingAnalytics.getPresetProperties();
        if (null == presetProperties) {
            return null;
        }
        cached = presetProperties.toEventPresetProperties();
        taEventPresetPropertiesCache = cached;
        return cached;
    }

    /**
     * Copies every key of source into target, overwriting equal keys. Does nothing if either
     * argument is null.
     */
    private void mergeJSONObject(final JSONObject target, final JSONObject source) {
        if (source == null || target == null) return;
        Iterator<String> superIterator = source.keys();
        while (superIterator.hasNext()) {
            String key = superIterator.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Sets ad source fields on the user once. Null input falls back to the "advert_match"
     * preference; empty match data without API attribution uses the configured source channel and
     * ad position instead.
     */
    private void roleSetOnce(JSONHelper matchProperties) {
        if(matchProperties == null){
            // 补量角色此处的数据可能丢失 需要从sp查找
            String oldAdsMatch = appContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).getString("advert_match", "");
            matchProperties = new JSONHelper(oldAdsMatch);
        }
        if (matchProperties.notEmpty()) {
            JSONHelper properties = new JSONHelper();
            String adsSource = matchProperties.getString("ads_source");
            String adsAccountId = matchProperties.getString("ads_account_id");
            String adsProjectId = matchProperties.getString("ads_project_id");
            String adsPromotionId = matchProperties.getString("ads_promotion_id");
            properties.put("ads_os", 0);
            properties.put("ads_source", adsSource);
            properties.put("ads_account_id", adsAccountId);
            properties.put("ads_project_id", adsProjectId);
            properties.put("ads_promotion_id", adsPromotionId);
            taUserSetOnce(properties.jsonObject());
        } else if(!AppConfig.getInstance().isApiAttribution()){
            JSONHelper properties = new JSONHelper();
            properties.put("ads_source",AppConfig.getInstance().getSourceChannel());
            properties.put("ads_promotion_id",AppConfig.getInstance().getAdPosition());
            taUserSetOnce(properties.jsonObject());
        }
    }

    @Override
    public void timeEvent(String eventName) {
        if (null != mThinkingAnalytics) mThinkingAnalytics.timeEvent(eventName);
        for (AdvertInterface advertInterface : advertInterfaceArrayList) {
            advertInterface.timeEvent(eventName);
        }
    }

    @Override
    public String invokeFunction(String stringParam) {
        JSONHelper content = new JSONHelper(stringParam);
        String action = content.getString("action");
        String ret = null;
        switch(action){
            case "setSuperProperties": {
                JSONHelper data = content.getJSONObject("data");
                setSuperProperties(data.jsonObject());
                break;
            }
            case "unsetSuperProperty": {
                String name = content.getString("data");
                mThinkingAnalytics.unsetSuperProperty(name);
                break;
            }
            case "clearSuperProperties":
                mThinkingAnalytics.clearSuperProperties();
                break;
            case "getSuperProperties":
                JSONObject jsonObject = mThinkingAnalytics.getSuperProperties();
                JSONHelper retJson = new JSONHelper();
                retJson.put("action","getSuperProperties");
                retJson.put("data" , jsonObject );
                ret = retJson.toString();
                break;
        }
        return ret;
    }

    /**
     * Encodes the cached cps fields as one JSON object, in UTF-8 Base64 without line breaks, so
     * the result stays on a single line.
     */
    private String buildCpsDebugTrace() {
        CpsInfoData cpsInfo = CpsInfoUtil.getCachedCpsInfo();
        JSONHelper trace = new JSONHelper();
        trace.put("cps", cpsInfo.getCps());
        trace.put("cpsGroup", cpsInfo.getCpsGroup());
        trace.put("cpsGroupSub", cpsInfo.getCpsGroupSub());
        trace.put("rCps", cpsInfo.getRCps());
        trace.put("rCpsGroup", cpsInfo.getRCpsGroup());
        trace.put("bytedanceInstalled", cpsInfo.getBytedanceInstalled());
        trace.put("reyunInstalled", cpsInfo.getReyunInstalled());
        return Base64.encodeToString(trace.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Override
    public String formatRegionTime(String time) {
        try {
            Long ts = Long.parseLong(time);
            Date date = new Date(ts);
            if (null != mThinkingAnalytics) return mThinkingAnalytics.getTimeString(date);
        } catch (NumberFormatException e) {
            return "";
        }
        return "";
    }

    private void deviceLaunch(boolean firstLaunch) {
        lifecycleHelper.deviceLaunch(firstLaunch);
    }

    /**
     * Only days 2, 3 and 7 fire events. Example: first login Monday, next login Wednesday gives
     * day 3, so retention3 fires and retention2 never does.
     */
    private void tickRetention(String openId) {
        if(appContext != null) {
            int dayCount = incrementDay(appContext, openId);
            if(dayCount > 0) {
                JSONHelper properties = new JSONHelper();
                properties.put("open_id", openId);
                if (dayCount == 2) {
                    taEvent("retention2", properties.jsonObject());
                } else if (dayCount == 3) {
                    taEvent("retention3", properties.jsonObject());
                } else if (dayCount == 7) {
                    taEvent("retention7", properties.jsonObject());
                }
            }
        }
    }

    /**
     * Login and role-entry events are cached and mark today as seen; any other event checks
     * whether a new day has begun.
     */
    private void sendCrossEvent(String eventName, JSONObject properties){
        // 登录和进入角色事件缓存，跨天时补发
        if(eventName.equals("bamboo_account_login") || eventName.equals("bamboo_role_enter")){
            eventMap.put(eventName,properties);
            setCrossDay();
        }else {
            crossDayEvent();
        }
    }

    /**
     * Replays only when the remembered day differs, the zone's current hour is "00" and the stored
     * day differs too. After the first hour of a day nothing is replayed until the next midnight.
     */
    private void crossDayEvent(){
        if(appContext != null){
            if (timeZone == null) {
                timeZone = TimeZone.getTimeZone(AppConfig.getInstance().getZhuziTimeZone());
            }
            String curDay = TimeHelper.getDateByTimeZone(timeZone);
            if(this.curEventDay != null && this.curEventDay.equals(curDay)){
                return;
            }
            String timeHour = TimeHelper.getHourByTimeZone(timeZone);
            if (!timeHour.equals("00")) {
                return;
            }
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("cross_day",Context.MODE_PRIVATE);
            String eventDay = sharedPreferences.getString("event_day","");
            if(eventDay.equals(curDay)){
                return;
            }
            SDKLog.d(TAG,"send cross data:" + curDay + " " + eventDay);
            // The date is stored before the replay, so events sent during the replay do not start
            // it again. If the process dies during the replay, it is not repeated today.
            sharedPreferences.edit().putString("event_day",curDay).apply();
            curEventDay = curDay;
            // Replayed logins run ACCOUNT_LOGIN attribution and retention counting again, under
            // the cached properties.
            for (Map.Entry<String,JSONObject> entry : eventMap.entrySet()){
                taEvent(entry.getKey(),entry.getValue(),false);
            }
            // An empty ta_app_start follows the replay, which refreshes channel and cps user
            // properties.
            taEvent("ta_app_start",new JSONObject(),false);
        }
    }

    /**
     * Marks the current day as already handled, both in preferences and in memory.
     */
    private void setCrossDay(){
        if(appContext != null){
            if (timeZone == null) {
                timeZone = TimeZone.getTimeZone(AppConfig.getInstance().getZhuziTimeZone());
            }
            SharedPreferences sharedPreferences = appContext.getSharedPreferences("cross_day",Context.MODE_PRIVATE);
            String curDay = TimeHelper.getDateByTimeZone(timeZone);
            sharedPreferences.edit().putString("event_day",curDay).apply();
            curEventDay = curDay;
        }
    }

    /**
     * Keeps a day number per id in its own preference file, counted from the first call and not by
     * distinct login days. A repeat on the same day returns 0.
     */
    private int incrementDay(Context context,String id){
        String key = "login_day:" + id;
        SharedPreferences sharedPreferences = context.getSharedPreferences(key,Context.MODE_PRIVATE);
        int day = sharedPreferences.getInt("day",0);
        long preTime = sharedPreferences.getLong("time",0);
        long currentTime = System.currentTimeMillis() / 1000;
        // Floors to midnight at UTC+8 (28800 s). Example: 1000000 gives (1028800 % 86400) = 78400,
        // so curDayTime is 921600.
        long curDayTime = currentTime - (currentTime + 28800) % 86400;
        boolean needSave = true;
        if(preTime == 0){
            day = 1;
            preTime = curDayTime;
        } else {
            if(curDayTime != preTime){
                // Whole days since the previous day start. A clock moved backwards gives a
                // negative difference and lowers the count.
                long daysDiff = (curDayTime - preTime) / 86400;
                day = (int) (day + daysDiff);
                preTime = curDayTime;
            }else {
                needSave = false;
            }
        }
        if(needSave){
            // Day and time are written in separate edits.
            sharedPreferences.edit().putInt("day",day).apply();
            sharedPreferences.edit().putLong("time",preTime).apply();
            SDKLog.d(TAG,"login day:" + day + " time:" + preTime);
            return day;
        }
        return 0;
    }
}
