/*
 * Declares every SDK call the game can make. Each one returns void, so an outcome comes back
 * later, through a listener passed in or through WelneVia. Calls that need a window take an
 * Activity; those that need only resources take a Context, and a few take neither. Callers hold
 * one strategy and call it without knowing where the work runs.
 */
package com.welnevia.strategy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.welnevia.listener.AppUpdateListener;
import com.welnevia.listener.WelneViaListener;

import java.util.List;
import java.util.Locale;

/**
 * What {@link com.welnevia.Sdk} does with each call: {@link LocalSdkStrategy} runs it on this device,
 * {@link CloudSdkStrategy} sends it to the client side of a cloud game.
 */
public interface SdkStrategy {
    void init(Activity activity);

    /**
     * isPreSet true means consent was already given; false asks for it first, and the accepted
     * answer comes back as a second call with true.
     */
    void acceptAgreement(Activity activity, boolean isPreSet);

    /**
     * targetUrl carries the game's data for the click: a JSON object's fields, or any other text
     * under "data".
     */
    void showNotification(Activity activity, int id, int delay, String contentTitle, String contentText, String targetUrl);

    void cancelNotification(Context context, List<Integer> ids);

    void accountInherit(Activity activity);

    void appStoreComment(Activity activity);

    void channelAppUpdate(Activity activity, AppUpdateListener listener);

    void enableFloatBall(Activity activity, boolean enable);

    void login(Activity activity);

    void loginWithType(Activity activity, int type);

    void userCenter(Activity activity);

    void shared(Activity activity, SharedContent content, SharedCallback callback);

    void customServer(Activity activity);

    void guestUpgrade(Activity activity);

    /**
     * isLogout selects a logout with its popup; hideLoading is used only on this device.
     */
    void logout(Activity activity, boolean hideLoading, boolean isLogout);

    /**
     * Type 1 marks a newly created role; other types mark the role entering the game.
     */
    void setRoleInfo(Activity activity, RoleInfo roleInfo, int type);

    void getExtend(Activity activity, String key, String defaultValue);

    /**
     * transParams is also the key that is looked up.
     */
    void getStorage(Activity activity, String transParams);

    void setStorage(Activity activity, String key, String value);

    void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo);

    void querySkuDetail(String[] skuIds, int requestCode);

    /**
     * Replays the latest background download event, if any is held.
     */
    void sendBackgroundDownloadIfPresent();

    void exit(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void changeLanguage(Context context, Locale locale);

    void setLanguage(Context context, String language);

    void orderQuery(String orderId, WelneViaListener<JSONHelper> listener);

    /**
     * An empty or null url opens the agreement list instead of a web page.
     */
    void openPage(Activity activity, int type, String url);

    void openAppStore(Activity activity);

    void deviceNotch(Activity activity);
}
