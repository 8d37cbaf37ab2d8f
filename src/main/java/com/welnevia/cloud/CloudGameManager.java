/*
 * Holds process-wide cloud-game state: it picks a message channel, builds a sender and receiver on
 * it, and records which package type the app runs as. init chooses the channel, preferring a
 * host-supplied one over one whose library class is loadable. It builds the cloud-side or
 * client-side sender/receiver pair and writes the package type into AppConfig. acceptAgreement
 * moves advert channel settings from a micro package run to a later full package run through
 * SPHelper storage, then hands off to Sdk. exit unregisters the channel and clears the flags so
 * init can run again.
 */
package com.welnevia.cloud;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.welnevia.Sdk;
import com.welnevia.cloud.channel.CloudGameChannel;
import com.welnevia.cloud.channel.DataReceiverListener;
import com.welnevia.cloud.channel.QiankaCloudChannel;
import com.welnevia.cloud.channel.TencentCloudChannel;
import com.welnevia.cloud.client.ClientReceiver;
import com.welnevia.cloud.client.ClientSender;
import com.welnevia.cloud.cloud.CloudReceive;
import com.welnevia.cloud.cloud.CloudSender;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.listener.InitListener;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;

import java.util.List;

import org.json.JSONObject;

public class CloudGameManager {
    private static final CloudGameManager ourInstance = new CloudGameManager();
    public InitListener initListener;
    public WelneViaListener<Void> agreementListener;
    /**
     * Makes init run once. exit resets it.
     */
    private boolean mIsInit;
    /**
     * Static so getCloudSender can reach it without the instance. It is built in init and cleared
     * in exit.
     */
    private static Sender mSender;
    private Receiver mReceiver;
    private CloudGameChannel cloudGameChannel;
    /**
     * True when init found any channel. It is also persisted as the "IsMicroGame" flag for later
     * runs.
     */
    public boolean isMicroPackage;
    public Application mAppContext;
    public OrderInfo mOrderInfo;
    public RoleInfo mRoleInfo;
    private CloudGameManager() {
    }

    /**
     * Operations sent across the channel. init fills it with a CloudSender or a ClientSender, both
     * built on the chosen channel.
     */
    public interface Sender {
        void init();
        void acceptAgreement(boolean isAccept);
        void login(int scene);
        void logout(boolean isPop);
        void pay(OrderInfo orderInfo, RoleInfo roleInfo);
        void exit();
        void userCenter();
        void customServer();
        void appStoreComment();
        void openAppStore();
        void openPage(int type, String url);
        void setRoleInfo(RoleInfo roleInfo, int type);
        void getExtend(String modName);
        void getDeviceNotch();
        void showNotification(int notifyId, int delayed, String contentTitle, String contentText, String targetUrl);
        void cancelNotification(List<Integer> notifyIds);
        void taEvent(String eventName, JSONObject properties);
        void taUserSet(JSONObject properties);
        void taUserUnSet(String[] properties);
        void taUserSetOnce(JSONObject properties);
        void taUserAdd(JSONObject properties);
        void taUserAppend(JSONObject properties);
        void taUserUniqAppend(JSONObject properties);
        void taUserDelete();
        void taLogin(String accountId);
        void taLogout();
        int getDeviceLevel();
        String getAppId();
        int getProcessMemory();
        String getProperties();
        void setBBSuperProperties(JSONObject properties);
    }

    /**
     * Has no methods. CloudReceive and ClientReceiver are held only as this type.
     */
    public interface Receiver {

    }

    public static CloudGameManager get() {
        return ourInstance;
    }

    public void init(Activity activity, InitListener listener) {

        // Later calls return at once, so the first call's activity and listener stay in effect
        // until exit.
        if (mIsInit) {
            return;
        }
        mIsInit = true;
        mAppContext = activity.getApplication();
        this.initListener = listener;
        // Only the null test matters here. getChannel creates a fresh instance when no host
        // channel exists, and the one actually used is fetched again below.
        isMicroPackage = getChannel() != null;
        if (isMicroPackage) {
            // Persisted so that a later run with no channel reports isCloudFullPackage as true.
            SPHelper.saveParams(mAppContext, "IsMicroGame", true);
        }
        // Both objects stay alive until exit nulls them, so a repeat init after exit rebuilds them
        // on a fresh channel.
        if (mSender == null || mReceiver == null) {
            cloudGameChannel = getChannel();
            if (cloudGameChannel != null) {
                // Cloud service packages get the cloud-side pair, and CloudReceive also receives
                // the activity. Other packages get the client-side pair. Both branches call onInit
                // before wrapping the channel.
                if (isCloudServicePackage()) {
                    cloudGameChannel.onInit(activity);
                    mSender = new CloudSender(cloudGameChannel);
                    mReceiver = new CloudReceive(cloudGameChannel, activity);
                } else {
                    cloudGameChannel.onInit(activity);
                    mSender = new ClientSender(cloudGameChannel);
                    mReceiver = new ClientReceiver(cloudGameChannel);
                }
            }
        }
        // The order sets precedence: any package with a channel is MicroPackage. Example: no
        // channel, not a cloud service package, and a stored IsMicroGame of true gives
        // CloudFullPackage.
        if (isMicroPackage) {
            AppConfig.getInstance().setPackageType("MicroPackage");
        } else if (isCloudServicePackage()) {
            AppConfig.getInstance().setPackageType("CloudServicePackage");
        } else if (isCloudFullPackage()) {
            AppConfig.getInstance().setPackageType("CloudFullPackage");
        } else {
            AppConfig.getInstance().setPackageType("GeneralPackage");
        }
    }

    /**
     * initConfig runs first, so any channel values restored from storage are already in AppConfig
     * when Sdk.acceptAgreement is called. The listener is kept in the public agreementListener
     * field.
     */
    public void acceptAgreement(Activity activity, boolean initSDK, WelneViaListener<Void> listener) {
        agreementListener = listener;
        initConfig();
        Sdk.getInstance().acceptAgreement(activity, initSDK);
    }

    /**
     * Sdk exits with a null listener. cloudGameChannel and any host channel stay referenced, so
     * the next init picks the host channel again.
     */
    public void exit() {
        Sdk.getInstance().exit(null);
        if (cloudGameChannel != null) {
            cloudGameChannel.unregister();
        }
        mIsInit = false;
        mSender = null;
        mReceiver = null;
    }

    /**
     * A micro package saves its four channel values as one JSON string under "MicroGameConfig". A
     * full package reads that string back and copies each non-empty value into AppConfig, leaving
     * the current value where the stored one is empty. Other package types do nothing.
     */
    public void initConfig() {
        if (isMicroPackage()) {
            String sourceChannel = AppConfig.getInstance().getSourceChannel();
            String advertChannel = AppConfig.getInstance().getAdvertChannel();
            String advertChannelId = AppConfig.getInstance().getAdvertChannelId();
            String advertApiChannel = AppConfig.getInstance().getAdvertApiChannel();
            JSONHelper jsonHelper = new JSONHelper();
            jsonHelper.put("sourceChannel", sourceChannel);
            jsonHelper.put("advertChannel", advertChannel);
            jsonHelper.put("advertChannelId", advertChannelId);
            jsonHelper.put("advertApiChannel", advertApiChannel);
            SPHelper.saveParams(mAppContext, "MicroGameConfig", jsonHelper.toString());
        } else if (isCloudFullPackage()) {
            String conJsonStr = SPHelper.getParams(mAppContext, "MicroGameConfig", "");
            // Skips the empty default, and any one-character string, since neither can hold a JSON
            // object.
            if (conJsonStr.length() > 1) {
                JSONHelper jsonHelper = new JSONHelper(conJsonStr);
                String sourceChannel = jsonHelper.getString("sourceChannel");
                String advertChannel = jsonHelper.getString("advertChannel");
                String advertChannelId = jsonHelper.getString("advertChannelId");
                String advertApiChannel = jsonHelper.getString("advertApiChannel");
                if (!TextUtils.isEmpty(sourceChannel)) {
                    AppConfig.getInstance().setSourceChannel(sourceChannel);
                }
                if (!TextUtils.isEmpty(advertChannel)) {
                    AppConfig.getInstance().setAdvertChannel(advertChannel);
                }
                if (!TextUtils.isEmpty(advertChannelId)) {
                    AppConfig.getInstance().setAdvertChannelId(advertChannelId);
                }
                if (!TextUtils.isEmpty(advertApiChannel)) {
                    AppConfig.getInstance().setAdvertApiChannel(advertApiChannel);
                }
            }
        }
    }

    /**
     * Wraps the host callback in a channel that getChannel returns ahead of any library channel.
     * Its onReceive captures the receiver's listener into this manager, linking inbound host data
     * to setClientReceiveData.
     */
    public void setSendData(final BambooMicro.SendData sendData) {
        mClientCloudGameChannel = new CloudGameChannel() {
            @Override
            public void onInit(Activity activity) {

            }

            @Override
            public boolean onSend(String json) {
                return sendData.onSend(json);
            }

            @Override
            public void onReceive(DataReceiverListener listener) {
                CloudGameManager.this.mDataReceiverListener = listener;
            }

            @Override
            public boolean isCloudFullPackage() {
                return false;
            }

            @Override
            public void unregister() {

            }
        };
    }

    /**
     * Pushes host-received JSON to the listener captured by the host channel's onReceive; the
     * activity argument is unused. That onReceive call has to have happened first.
     */
    public void setClientReceiveData(Activity activity, String json) {
        mDataReceiverListener.onReceive(json);
    }

    public void setPayListener(BambooMicro.PayListener listener) {
        payListener = listener;
    }

    public BambooMicro.PayListener payListener;

    private DataReceiverListener mDataReceiverListener;
    public CloudGameChannel mClientCloudGameChannel;

    public Sender getSender() {
        return mSender;
    }

    /**
     * Returns the shared sender cast to CloudSender, which init creates for cloud service
     * packages.
     */
    public static CloudSender getCloudSender() {
        return (CloudSender) mSender;
    }

    public Receiver getReceiver() {
        return mReceiver;
    }

    public static boolean isCloudServicePackage() {
        return AppConfig.getInstance().isCloudServicePackage();
    }

    /**
     * True only when this run found no channel and an earlier run stored IsMicroGame. It is false
     * before init, because mAppContext is still null.
     */
    public boolean isCloudFullPackage() {
        if (!isMicroPackage && mAppContext != null) {
            return SPHelper.getParams(mAppContext, "IsMicroGame", false);
        }
        return false;
    }

    public boolean isMicroPackage() {
        return isMicroPackage;
    }

    /**
     * True when no channel exists now and no earlier run recorded a micro package.
     */
    public boolean isGeneralPackage() {
        if (!isMicroPackage && getChannel() == null) {
            return !SPHelper.getParams(mAppContext, "IsMicroGame", false);
        }
        return false;
    }

    /**
     * The host channel wins. Otherwise a new channel is created for the first library found,
     * checked in this order. Returns null when there is none.
     */
    private CloudGameChannel getChannel() {
        if (mClientCloudGameChannel != null) {
            return mClientCloudGameChannel;
        }
        if (isTencentChannel()) {
            return new TencentCloudChannel();
        } else if (isQiankaChannel()) {
            return new QiankaCloudChannel();
        }
        return null;
    }

    /**
     * Detects the library by loading its class by name. A missing class means absent, not an
     * error.
     */
    private boolean isTencentChannel() {
        Class<?> aClass = null;
        try {
            aClass = Class.forName("com.tencent.wdminisdk.WDDataChannel");
        } catch (ClassNotFoundException ignored) {
        }
        return aClass != null;
    }

    /**
     * Same detection by class name, for the MsgManager library.
     */
    private boolean isQiankaChannel() {
        Class<?> aClass = null;
        try {
            aClass = Class.forName("com.kapai.cmclib.MsgManager");
        } catch (ClassNotFoundException ignored) {
        }
        return aClass != null;
    }
}
