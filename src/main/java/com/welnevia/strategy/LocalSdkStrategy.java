/*
 * Turns each SdkStrategy call into work on this device. Most calls go straight to the channel
 * adapter, which is looked up on Sdk at every call. Where the channel may lack a feature, invoke
 * or hasSupport is checked first, and a null or false answer either falls back to an SDK path
 * (store page, version query) or reports a failure. Outcomes reach the WelneVia singleton captured
 * at construction, through its result methods and listeners, except where the caller passes its
 * own listener. The one static state is the background download controller, which all instances
 * share.
 */
package com.welnevia.strategy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.selteto.common.AppConfig;
import com.selteto.common.Common;
import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.download.unity.BackgroundDownloadController;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.util.log.SDKLog;
import com.welnevia.AdvertInterface;
import com.welnevia.BambooAnalytics;
import com.welnevia.ChannelInterface;
import com.welnevia.FunctionStated;
import com.welnevia.R;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.listener.AppUpdateListener;
import com.welnevia.listener.WelneViaListener;
import com.welnevia.net.HttpClient;
import com.welnevia.update.UpdateApp;
import com.welnevia.utils.Storage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs each SDK call on this device: the channel adapter for sign-in, billing and the channel's own screens, the
 * SDK's services (analytics, notifications, update, storage) for the rest. Results reach WelneVia.
 */
public class LocalSdkStrategy implements SdkStrategy {
    private static final String TAG = "LocalSdkStrategy";
    /**
     * Key under which acceptAgreement saves true through SPHelper.saveParams once consent is
     * preset.
     */
    private static final String KEY_ACCEPT_AGREEMENT = "AcceptAgreement";
    /**
     * Static, so a controller set through any instance, or before one exists, is the one
     * sendBackgroundDownloadIfPresent sees; while it is null the replay does nothing.
     */
    private static BackgroundDownloadController backgroundDownloadController;

    /**
     * Resolved once when the strategy is built, so every result below goes to that WelneVia
     * instance.
     */
    private final WelneVia welneVia = WelneVia.getInstance();

    /**
     * Read fresh on every call rather than cached, so an adapter set on Sdk after this strategy
     * was built is still used; the adapter must be set before any call that goes through it.
     */
    private ChannelInterface channel() {
        return Sdk.getInstance().channelAdapter;
    }

    /** The background download session whose latest event sendBackgroundDownloadIfPresent replays. */
    public static void setBackgroundDownloadController(BackgroundDownloadController controller) {
        // A plain static write with no locking: the last call wins, and passing null turns the
        // replay off.
        backgroundDownloadController = controller;
    }

    @Override
    public void init(Activity activity) {
        // Set before the advert and channel inits start, so the flag is already in place while
        // they run.
        Sdk.getInstance().setAwaitAgreement(AppConfig.getInstance().isAwaitAgreement());
        AdvertInterface advert = BambooAnalytics.get().getAdvertAdapter();
        // Without an advert adapter only the channel is initialised.
        if (advert != null) {
            // The advert outcome is only logged; neither branch reports anything to WelneVia.
            advert.init(activity, new WelneViaListener<Void>() {
                @Override
                public void onComplete(Void result) {
                    SDKLog.d(TAG, "advert init done");
                }

                @Override
                public void onError(int code, String msg) {
                    SDKLog.w(TAG, "advert init failed: " + code + " " + msg);
                }
            });
        }
        // Runs as soon as advert.init returns, without waiting for its listener.
        channel().init(activity, null);
    }

    /**
     * With isPreSet the user has agreed already (in the game or on the splash), so the consent-dependent set-up
     * runs at once; otherwise the channel shows its consent screen, whose accept comes back here with isPreSet.
     */
    @Override
    public void acceptAgreement(Activity activity, boolean isPreSet) {
        // Nothing is saved on this path; the channel's accept calls back in with isPreSet true,
        // and only that call records consent.
        if (!isPreSet) {
            channel().acceptAgreement(activity);
            return;
        }
        // Consent is persisted before the in-memory flag and the advert step, so it is kept across
        // restarts even if the advert step later fails.
        SPHelper.saveParams(activity, KEY_ACCEPT_AGREEMENT, true);
        Sdk.getInstance().acceptAgreement = true;
        AdvertInterface advert = BambooAnalytics.get().getAdvertAdapter();
        if (advert == null) {
            // Without an advert adapter, Common's agreement step runs here and completion is
            // reported at once; with one, this branch is skipped.
            Common.get().acceptAgreement();
            welneVia.acceptAgreementComplete();
            return;
        }
        // The advert pipeline completes once for itself and once more for each tracker: report the first only.
        AtomicBoolean reported = new AtomicBoolean();
        advert.acceptAgreement(activity, new WelneViaListener<Void>() {
            @Override
            public void onComplete(Void result) {
                if (reported.compareAndSet(false, true)) welneVia.acceptAgreementComplete();
            }

            @Override
            public void onError(int code, String msg) {
                if (reported.compareAndSet(false, true)) welneVia.acceptAgreementFail(code, msg);
            }
        });
    }

    /** The game's data (a JSON object, or any text under "data") comes back with the notification's click. */
    @Override
    public void showNotification(Activity activity, int id, int delay, String contentTitle, String contentText, String targetUrl) {
        HashMap<String, Object> data = new HashMap<>();
        try {
            // A JSON object's top-level keys are copied one by one with their values: "{\"a\":1}"
            // gives {a=1}. A plain text or array such as "promo" or "[1]" throws and is stored
            // whole as {data=promo}. Null throws NullPointerException and "" throws JSONException,
            // so both leave the map empty.
            JSONObject json = new JSONObject(targetUrl);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, json.get(key));
            }
        } catch (JSONException | NullPointerException e) {
            if (targetUrl != null && !targetUrl.isEmpty()) data.put("data", targetUrl);
        }
        // The small icon is always the SDK's bamboo_notify_small_icon drawable; the title, the
        // text and the data map come from the game.
        Sdk.getInstance().getBambooNotification().notification(activity, id, delay, R.drawable.bamboo_notify_small_icon,
                null, false, contentTitle, contentText, data);
    }

    @Override
    public void cancelNotification(Context context, List<Integer> ids) {
        Sdk.getInstance().getBambooNotification().cancel(context, ids);
    }

    /**
     * Takes over the account named by an inherit code (the one the SDK holds, else one the user enters), then signs
     * in again as that account.
     */
    @Override
    public void accountInherit(Activity activity) {
        // A stored inherit id takes precedence, and the user is asked for a code only when it is
        // null or empty.
        String inheritId = Sdk.getInstance().getInheritId();
        if (inheritId != null && !inheritId.isEmpty()) {
            bindInherit(activity, inheritId);
            return;
        }
        // Closing or failing the input is reported as a login cancel, not a failure.
        Sdk.getInstance().getGameWindowManager().showReferrerInput(activity, new WelneViaListener<String>() {
            @Override
            public void onComplete(String code) {
                bindInherit(activity, code);
            }

            @Override
            public void onError(int code, String msg) {
                welneVia.loginCancel();
            }
        });
    }

    /**
     * The id is stored only after the backend accepts it, so a later accountInherit skips the
     * prompt; on failure nothing is stored and loginFail is reported.
     */
    private void bindInherit(Activity activity, String inheritId) {
        HttpClient.loginInherit(inheritId, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                Sdk.getInstance().setInheritId(inheritId);
                channel().showToast(activity, activity.getString(R.string.bamboo_core_sdk_bind_inherit_success));
                // Signs in again through the configured channel as a plain login, scene 0.
                channel().login(activity, AppConfig.getInstance().getChannel(), 0);
            }

            @Override
            public void onFail(int code, String msg) {
                welneVia.loginFail(code, msg);
            }
        });
    }

    @Override
    public void appStoreComment(Activity activity) {
        // A null result from invoke means the channel does not handle the action. openAppStore
        // then tries the channel's app-detail page before the market link.
        if (channel().invoke(activity, ChannelInterface.InvokeName.ACTION_STORE_COMMENT) == null) {
            openAppStore(activity);
        }
    }

    /** A channel with its own update flow handles it; otherwise the SDK asks the backend for a new version. */
    @Override
    public void channelAppUpdate(Activity activity, AppUpdateListener listener) {
        // The listener goes to the channel only; UpdateApp.queryVersion receives just the
        // activity.
        if (channel().invoke(activity, ChannelInterface.InvokeName.ACTION_APP_UPDATE, listener) == null) {
            new UpdateApp().queryVersion(activity);
        }
    }

    @Override
    public void enableFloatBall(Activity activity, boolean enable) {
        // Unsupported gives code -1, and the channel is not touched.
        if (!channel().hasSupport().hasSupport(FunctionStated.ENABLE_FLOAT_BALL)) {
            welneVia.functionResult(FunctionStated.ENABLE_FLOAT_BALL, -1, "not supported");
            return;
        }
        channel().enableFloatBall(activity, enable);
        // Reports the state the channel reads back after the call, "true" or "false", rather than
        // the value requested.
        welneVia.functionResult(FunctionStated.ENABLE_FLOAT_BALL, 0, String.valueOf(channel().isShowFloatBall()));
    }

    @Override
    public void login(Activity activity) {
        // Scene 0 is the plain login; loginWithType passes the game's type as the scene instead.
        channel().login(activity, AppConfig.getInstance().getChannel(), 0);
    }

    @Override
    public void loginWithType(Activity activity, int type) {
        channel().login(activity, AppConfig.getInstance().getChannel(), type);
    }

    @Override
    public void userCenter(Activity activity) {
        // Unsupported is reported as -1; on the supported path no result is reported here.
        if (!channel().hasSupport().hasSupport(FunctionStated.USER_CENTER)) {
            welneVia.functionResult(FunctionStated.USER_CENTER, -1, "not supported");
            return;
        }
        channel().userCenter(activity);
    }

    @Override
    public void shared(Activity activity, SharedContent content, SharedCallback callback) {
        channel().shared(activity, content, callback);
    }

    @Override
    public void customServer(Activity activity) {
        channel().customServer(activity);
    }

    @Override
    public void guestUpgrade(Activity activity) {
        channel().guestUpgrade(activity);
    }

    @Override
    public void logout(Activity activity, boolean hideLoading, boolean isLogout) {
        channel().logout(activity, hideLoading, isLogout);
    }

    /** Type 1 reports a new role; any other type, the role entering the game. Both go to analytics. */
    @Override
    public void setRoleInfo(Activity activity, RoleInfo roleInfo, int type) {
        // The role is stored on Sdk first, then the same object goes to the channel, the backend
        // and analytics, in that order.
        Sdk.getInstance().setCurrentRoleInfo(roleInfo);
        channel().setRoleInfo(activity, roleInfo, type);
        HttpClient.sendRoleInfo(roleInfo, type);
        JSONHelper properties = new JSONHelper()
                .put("role_id", roleInfo.getRoleId())
                .put("role_name", roleInfo.getRoleName())
                .put("role_level", roleInfo.getRoleLevel())
                .put("role_power", roleInfo.getRolePower())
                .put("role_balance", roleInfo.getRoleBalance())
                .put("role_gender", roleInfo.getRoleGender())
                .put("role_create_time", roleInfo.getRoleCreateTime())
                .put("vip_level", roleInfo.getVipLevel())
                .put("server_id", roleInfo.getServerId())
                .put("server_name", roleInfo.getServerName())
                .put("server_group", roleInfo.getServerGroup())
                .put("server_area", roleInfo.getServerArea())
                .put("party_id", roleInfo.getPartyId())
                .put("party_name", roleInfo.getPartyName())
                .put("party_role_id", roleInfo.getPartyRoleId());
        // For example, type 1 gives bamboo_role_create, while type 0 or 2 gives bamboo_role_enter.
        BambooAnalytics.get().taEvent(type == 1 ? "bamboo_role_create" : "bamboo_role_enter", properties.jsonObject());
    }

    @Override
    public void getExtend(Activity activity, String key, String defaultValue) {
        // The channel gets both the key and the default. Any non-null answer is sent as text
        // through String.valueOf (Integer 5 becomes "5"); null is reported as onFailed, so the
        // default comes back only if the channel returns it.
        Object value = channel().invoke(activity, ChannelInterface.InvokeName.ACTION_GET_EXTEND, key, defaultValue);
        if (value != null) {
            welneVia.getExtendListener().onSuccess(key, String.valueOf(value));
        } else {
            welneVia.getExtendListener().onFailed(key, "not supported");
        }
    }

    @Override
    public void getStorage(Activity activity, String transParams) {
        // transParams is the storage key itself; a missing key is reported as "".
        welneVia.storageResult(transParams, Storage.getString(transParams, ""));
    }

    @Override
    public void setStorage(Activity activity, String key, String value) {
        SPHelper.save(key, value);
        // Echoes the key and value to WelneVia right after saving, with no read-back.
        welneVia.storageResult(key, value);
    }

    @Override
    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        channel().pay(activity, orderInfo, roleInfo);
    }

    @Override
    public void querySkuDetail(String[] skuIds, int requestCode) {
        channel().querySkuDetail(skuIds, requestCode);
    }

    @Override
    public void sendBackgroundDownloadIfPresent() {
        // The static field is read once into a local, so a concurrent reset to null between the
        // check and the call cannot cause a NullPointerException.
        BackgroundDownloadController controller = backgroundDownloadController;
        if (controller != null) {
            controller.dispatchLatestIfPresent();
        }
    }

    @Override
    public void exit(Activity activity) {
        channel().exit(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        // The lifecycle and result callbacks below go unchanged to Common, which routes them
        // onward.
        Common.get().onActivityRestarted(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Common.get().onNewIntent(activity, intent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Common.get().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Common.get().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    @Override
    public void changeLanguage(Context context, Locale locale) {
        // Also sets the JVM default locale, so Locale.getDefault() returns the new one.
        Locale.setDefault(locale);
        // Copies the configuration so the live one is not changed before updateConfiguration
        // applies the copy.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Only this context's Resources are updated; other contexts keep their configuration.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    @Override
    public void setLanguage(Context context, String language) {
        // The string is parsed as a language tag: "ja-JP" gives Japanese for Japan.
        changeLanguage(context, Locale.forLanguageTag(language));
        // The channel is told only when the context is an Activity; the result is reported either
        // way, with the raw string.
        if (context instanceof Activity) {
            channel().setLanguage((Activity) context, language);
        }
        welneVia.functionResult("SET_LANGUAGE", 0, language);
    }

    @Override
    public void orderQuery(String orderId, WelneViaListener<JSONHelper> listener) {
        // The listener must not be null, since both outcomes call it. On success it gets only the
        // "data" object of the response.
        HttpClient.orderQuery(orderId, new HttpCallback() {
            @Override
            public void onSuccess(String data) {
                listener.onComplete(new JSONHelper(data).getJSONObject("data"));
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onError(code, msg);
            }
        });
    }

    /** A page with a URL opens in the SDK's web view; without one, the agreement list (agreements, account deletion). */
    @Override
    public void openPage(Activity activity, int type, String url) {
        // The type is not used here; only the URL decides which window opens.
        if (url == null || url.isEmpty()) {
            Sdk.getInstance().getGameWindowManager().showAgreementListFragment(activity);
            return;
        }
        Sdk.getInstance().getGameWindowManager().showWebViewFragment(activity, url, "");
    }

    @Override
    public void openAppStore(Activity activity) {
        if (channel().invoke(activity, ChannelInterface.InvokeName.ACTION_APP_DETAIL) != null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SDKLog.w(TAG, "no app store: " + e.getMessage());
        }
    }

    /** Reports the display cutout's safe insets, in pixels, of the activity's window. */
    @Override
    public void deviceNotch(Activity activity) {
        // The root insets are null until the view is attached, which is reported as no notch.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // Cutouts are read only from API 28 (P) on; on older devices this reports false with all
        // insets 0.
        DisplayCutout cutout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null ? insets.getDisplayCutout() : null;
        if (cutout == null) {
            welneVia.getNotchListener().onSuccess(false, 0, 0, 0, 0);
        } else {
            // The insets are passed in the order top, bottom, left, right.
            welneVia.getNotchListener().onSuccess(true, cutout.getSafeInsetTop(), cutout.getSafeInsetBottom(),
                    cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
        }
    }
}
