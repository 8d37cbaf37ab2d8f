/*
 * Registers itself as the WelneVia callback in init and unregisters in destroy. Game requests pass
 * straight to Sdk, BambooAnalytics or the background download controller, and JSON text from the
 * game is parsed with json() first. SDK results become UnitySendMessage calls to whatever
 * gameObjectName holds at send time, mostly with JSON payloads built by JSONHelper. The held
 * activity is used only by onInitSuccess to run the agreement step. The download controller is
 * created at most once and shared with LocalSdkStrategy.
 */
package com.mibelix.game;

import android.app.Activity;
import android.content.Intent;

import com.selteto.common.SharedCallback;
import com.selteto.common.SharedContent;
import com.selteto.common.download.unity.BackgroundDownloadController;
import com.selteto.common.download.unity.BackgroundDownloadEventSink;
import com.selteto.common.download.unity.DownloadBatchBridge;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.OrderInfo;
import com.selteto.common.model.RoleInfo;
import com.selteto.common.model.UserInfo;
import com.selteto.common.util.log.SDKLog;
import com.selteto.ui.notification.BambooBackgroundDownloadNotificationFactory;
import com.unity3d.player.UnityPlayer;
import com.welnevia.BambooAnalytics;
import com.welnevia.Sdk;
import com.welnevia.WelneVia;
import com.welnevia.strategy.LocalSdkStrategy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Between the game and the SDK: the host activities hand the game's requests to Sdk, and every SDK result that
 * WelneVia delivers goes back to the game as UnityPlayer.UnitySendMessage(gameObject, method, payload).
 */
public class BambooUnityBridge implements WelneVia.Callback {
    private static final String TAG = "BambooUnityBridge";
    /**
     * This is an SPHelper key read with a default of false; a stored true makes onInitSuccess
     * accept the agreement as already agreed.
     */
    private static final String KEY_ACCEPT_AGREEMENT = "AcceptAgreement";

    /**
     * The backDownListener field implements this with a message to the game.
     */
    public interface BackDownListener {
        void onSuccess();
    }

    /** The Back key: the game is told, so it can offer its own exit. */
    final BackDownListener backDownListener = () -> send("onBackPressed", "");

    /**
     * Every send targets this name; it starts empty and a null name is stored as "".
     */
    private String gameObjectName = "";
    /**
     * init sets it and destroy clears it; onInitSuccess skips the agreement step while it is null.
     */
    private Activity activity;
    /**
     * payResult runs this after every pay outcome (success, cancel or failure), once the game has
     * been messaged.
     */
    private Runnable payResultCallback;
    /**
     * This is used once: onInitSuccess clears it after accepting the agreement.
     */
    private boolean pendingAcceptAgreement;
    /**
     * ensureBackgroundDownload creates this lazily; it is then kept for the bridge's lifetime,
     * including after destroy.
     */
    private BackgroundDownloadController backgroundDownload;

    public void setPayResultCallback(Runnable callback) {
        payResultCallback = callback;
    }

    public void setUnityGameObjectName(String name) {
        gameObjectName = name == null ? "" : name;
    }

    /**
     * When set before init completes, onInitSuccess treats the agreement as already given.
     */
    public void setPendingAcceptAgreement(boolean pending) {
        pendingAcceptAgreement = pending;
    }

    public void destroy() {
        // After this no further SDK results reach this bridge; the download controller keeps
        // sending its own events.
        WelneVia.getInstance().setCallback(null);
        activity = null;
    }

    /**
     * Every message to the game passes here and is logged first.
     */
    private void send(String method, String payload) {
        SDKLog.d(TAG, "to game: " + method + " " + payload);
        UnityPlayer.UnitySendMessage(gameObjectName, method, payload);
    }

    /**
     * Returns the builder rather than a string so callers can chain fields, as onPayFail adds
     * cp_order_id.
     */
    private static JSONHelper error(int code, String msg) {
        return new JSONHelper().put("code", code).put("msg", msg);
    }

    /**
     * Null or empty text becomes {}, and text that is not a JSON object, such as "[1]", becomes an
     * empty object with a warning, so analytics calls always get an object.
     */
    private static JSONObject json(String text) {
        try {
            return new JSONObject(text == null || text.isEmpty() ? "{}" : text);
        } catch (JSONException e) {
            SDKLog.w(TAG, "not a JSON object: " + text);
            return new JSONObject();
        }
    }

    // ---- requests from the game ----

    public void init(Activity activity) {
        // The activity is stored and the callback registered before Sdk.init, so onInitSuccess or
        // onInitFail can reach this bridge and find the host activity.
        this.activity = activity;
        WelneVia.getInstance().setCallback(this);
        // The controller exists and is registered with LocalSdkStrategy before the SDK starts.
        ensureBackgroundDownload(activity);
        Sdk.getInstance().init(activity);
    }

    /**
     * The game's background download session: each event goes to the game, the notification shows while the
     * app is in the background, and Sdk.sendBackgroundDownloadIfPresent replays the latest event on resume.
     */
    private void ensureBackgroundDownload(Activity activity) {
        // Repeat calls return here, so start, query and init share one controller.
        if (backgroundDownload != null) return;
        // The platform's stat_sys_download icon is passed as the default for the helper to fall
        // back on.
        int icon = DownloadBatchBridge.resolveNotificationIconRes(activity, android.R.drawable.stat_sys_download);
        backgroundDownload = new BackgroundDownloadController(new BackgroundDownloadEventSink() {
            @Override
            public void onProgress(String detailJson) {
                // The detail JSON is forwarded to the game unchanged.
                send("onBackgroundDownloadProgress", detailJson);
            }

            @Override
            public void onCompleted(String detailJson) {
                send("onBackgroundDownloadCompleted", detailJson);
            }

            @Override
            public void onError(String detailJson) {
                send("onBackgroundDownloadFailed", detailJson);
            }

            // The game reads the JSON events above; the byte totals here only drive the notification.
            @Override
            public void onProgressDetail(String progressJson, DownloadBatchBridge.BatchProgress progress) {
            }

            @Override
            public void onCompletedDetail(String finalJson, DownloadBatchBridge.BatchProgress progress) {
            }
        }, new BackgroundDownloadController.Options()
                .setNotificationFactory(new BambooBackgroundDownloadNotificationFactory(icon)));
        // LocalSdkStrategy is handed this same instance.
        LocalSdkStrategy.setBackgroundDownloadController(backgroundDownload);
    }

    /** Starts the host activity afresh; the new instance initialises the SDK again and answers the game. */
    public void restartGame(Activity activity) {
        // The new intent targets the host's own class and carries over the current intent's
        // extras.
        Intent intent = new Intent(activity, activity.getClass());
        intent.putExtras(activity.getIntent());
        // CLEAR_TASK with NEW_TASK removes the existing task's activities so the new instance
        // starts alone; finish then ends this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public void guestUpgrade(Activity activity) {
        Sdk.getInstance().guestUpgrade(activity);
    }

    public void setLanguage(Activity activity, String language) {
        Sdk.getInstance().setLanguage(activity, language);
    }

    public void enableFloatBall(Activity activity, boolean enable) {
        Sdk.getInstance().enableFloatBall(activity, enable);
    }

    public void accountInherit(Activity activity) {
        Sdk.getInstance().accountInherit(activity);
    }

    /** Type 0 is the channel's usual sign-in; any other type asks for that login type. */
    public void login(Activity activity, int type) {
        // For example, login(a, 0) calls Sdk.login(a), and login(a, 3) calls Sdk.loginWithType(a,
        // 3).
        if (type == 0) {
            Sdk.getInstance().login(activity);
        } else {
            Sdk.getInstance().loginWithType(activity, type);
        }
    }

    public void logout(Activity activity) {
        Sdk.getInstance().logout(activity, true, true);
    }

    public void logoutWithoutPop(Activity activity) {
        Sdk.getInstance().logoutWithoutPop(activity);
    }

    public void pay(Activity activity, OrderInfo orderInfo, RoleInfo roleInfo) {
        Sdk.getInstance().pay(activity, orderInfo, roleInfo);
    }

    public void exit(Activity activity) {
        Sdk.getInstance().exit(activity);
    }

    public void openAppStore(Activity activity) {
        Sdk.getInstance().openAppStore(activity);
    }

    public void updateRole(Activity activity, RoleInfo roleInfo, int type) {
        Sdk.getInstance().setRoleInfo(activity, roleInfo, type);
    }

    public void openPage(Activity activity, int type, String url) {
        Sdk.getInstance().openPage(activity, type, url);
    }

    public void setBBSuperProperties(Activity activity, String properties) {
        // json() turns empty or malformed text into an empty object instead of failing.
        BambooAnalytics.get().setBBSuperProperties(json(properties));
    }

    public void taEvent(Activity activity, String eventName, String properties) {
        BambooAnalytics.get().taEvent(eventName, json(properties));
    }

    public void taUserSet(Activity activity, String properties) {
        BambooAnalytics.get().taUserSet(json(properties));
    }

    public void taUserSetOnce(Activity activity, String properties) {
        BambooAnalytics.get().taUserSetOnce(json(properties));
    }

    public void taUserAdd(Activity activity, String properties) {
        BambooAnalytics.get().taUserAdd(json(properties));
    }

    /** The game names the properties to unset as a JSON array of names. */
    public void taUserUnset(Activity activity, String properties) {
        try {
            // For example, '["level","vip"]' gives the keys {"level","vip"}; text that is not an
            // array is logged and nothing is unset.
            JSONArray names = new JSONArray(properties);
            String[] keys = new String[names.length()];
            for (int i = 0; i < keys.length; i++) keys[i] = names.getString(i);
            BambooAnalytics.get().taUserUnset(keys);
        } catch (JSONException e) {
            SDKLog.w(TAG, "taUserUnset wants a JSON array of names: " + properties);
        }
    }

    public void taUserDelete(Activity activity) {
        BambooAnalytics.get().taUserDelete();
    }

    public void taUserAppend(Activity activity, String properties) {
        BambooAnalytics.get().taUserAppend(json(properties));
    }

    public void taUserUniqAppend(Activity activity, String properties) {
        BambooAnalytics.get().taUserUniqAppend(json(properties));
    }

    public void userCenter(Activity activity) {
        Sdk.getInstance().userCenter(activity);
    }

    /**
     * One shared callback serves every share method; only failures arrive, and each becomes
     * {"code","msg"} sent to onShareFailed.
     */
    private final SharedCallback shareCallback = (code, msg) -> send("onShareFailed", error(code, msg).toString());

    public void sharedApp(Activity activity) {
        Sdk.getInstance().shared(activity, SharedContent.newBuilder().sharedApp().build(), shareCallback);
    }

    public void sharedLink(Activity activity, String title, String url) {
        // Each share method puts the title in the text and adds one attachment of its kind.
        SharedContent.LinkContent link = new SharedContent.LinkContent();
        link.setUrl(url);
        Sdk.getInstance().shared(activity, SharedContent.newBuilder().setText(title).shareLink(link).build(), shareCallback);
    }

    public void sharedPictureLocal(Activity activity, String title, String path) {
        SharedContent.PictureLocalContent picture = new SharedContent.PictureLocalContent();
        picture.setPath(path);
        Sdk.getInstance().shared(activity, SharedContent.newBuilder().setText(title).addPictureLocal(picture).build(), shareCallback);
    }

    public void sharedPictureUrl(Activity activity, String title, String url) {
        SharedContent.PictureUrlContent picture = new SharedContent.PictureUrlContent();
        picture.setUrl(url);
        Sdk.getInstance().shared(activity, SharedContent.newBuilder().setText(title).addPictureUrl(picture).build(), shareCallback);
    }

    public void sharedVideo(Activity activity, String title, String localPath, String description) {
        SharedContent.VideoContent video = new SharedContent.VideoContent();
        video.setVideoPath(localPath);
        video.setDescription(description);
        Sdk.getInstance().shared(activity, SharedContent.newBuilder().setText(title).addVideo(video).build(), shareCallback);
    }

    public void showNotification(Activity activity, int id, int delaySeconds, String title, String content, String data) {
        Sdk.getInstance().showNotification(activity, id, delaySeconds, title, content, data);
    }

    public void cancelNotification(Activity activity, int[] ids) {
        List<Integer> list = new ArrayList<>();
        // The int array is boxed into the List that Sdk takes; an empty array gives an empty list.
        for (int id : ids) list.add(id);
        Sdk.getInstance().cancelNotification(activity, list);
    }

    public void customServer(Activity activity) {
        Sdk.getInstance().customServer(activity);
    }

    public void deviceNotch(Activity activity) {
        Sdk.getInstance().deviceNotch(activity);
    }

    public void getExtend(Activity activity, String key, String params) {
        Sdk.getInstance().getExtend(activity, key, params);
    }

    public void getStorage(Activity activity, String key) {
        Sdk.getInstance().getStorage(activity, key);
    }

    public void setStorage(Activity activity, String key, String value) {
        Sdk.getInstance().setStorage(activity, key, value);
    }

    /** Starts the game's batch ([{"Index","Url","FilePath","ExpectedSize","ExpectedHash"}, ...]). */
    public void startBackgroundDownload(Activity activity, String taskArrayJson) {
        // Ensuring first lets start and query work even when init has not created the controller.
        ensureBackgroundDownload(activity);
        backgroundDownload.start(activity, taskArrayJson);
    }

    /** Each task's downloaded bytes now: {"status","taskArray":[{"Index","DownloadedBytes"}]}. */
    public String queryBackgroundDownload(Activity activity, String taskArrayJson) {
        ensureBackgroundDownload(activity);
        return backgroundDownload.query(taskArrayJson);
    }

    public void querySkuDetail(Activity activity, String[] skuIds) {
        Sdk.getInstance().querySkuDetail(skuIds, 0);
    }

    // ---- results from the SDK ----

    /**
     * After init the agreement is settled: agreed before (on the splash or earlier) goes straight to the set-up
     * that consent allows; otherwise the consent screen shows, unless the game asked to call acceptAgreement
     * itself (await_agreement).
     */
    @Override
    public void onInitSuccess() {
        // The game hears of success before the agreement step starts.
        send("onInitSuccess", "");
        // A local copy of the activity is taken; when it is null, because init was not called or
        // destroy ran, the agreement step is skipped.
        Activity host = activity;
        if (host == null) return;
        // Cases: pending true or stored agreement true gives acceptAgreement(host, true) and
        // clears pending; neither, while not awaiting, gives acceptAgreement(host, false); neither
        // while awaiting does nothing.
        if (pendingAcceptAgreement || SPHelper.get(KEY_ACCEPT_AGREEMENT, false)) {
            pendingAcceptAgreement = false;
            Sdk.getInstance().acceptAgreement(host, true);
        } else if (!Sdk.getInstance().isAwaitAgreement()) {
            Sdk.getInstance().acceptAgreement(host, false);
        }
    }

    @Override
    public void onInitFail(int code, String msg) {
        send("onInitFailed", error(code, msg).toString());
    }

    @Override
    public void onAcceptAgreementComplete() {
        send("onAgreementSuccess", "");
    }

    @Override
    public void onAcceptAgreementFail(int code, String msg) {
        send("onAgreementFailed", error(code, msg).toString());
    }

    @Override
    public void onLoginSuccess(UserInfo userInfo) {
        // The method name and payload come from the mapped result instead of being fixed here.
        LoginResult result = LoginResultMapper.success(userInfo);
        send(result.getUnityMethod(), result.getPayload());
    }

    @Override
    public void onLoginCancel() {
        LoginResult result = LoginResultMapper.cancel();
        send(result.getUnityMethod(), result.getPayload());
    }

    @Override
    public void onLoginFail(int code, String msg) {
        // A null message becomes "" before mapping, and the code is not passed on.
        LoginResult result = LoginResultMapper.failed(msg == null ? "" : msg);
        send(result.getUnityMethod(), result.getPayload());
    }

    @Override
    public void onLogoutSuccess() {
        send("onLogoutSuccess", "");
    }

    @Override
    public void onLogoutFail(int code, String msg) {
        send("onLogoutFailed", error(code, msg).toString());
    }

    /**
     * The game is messaged before the callback runs, so the callback runs after the game has been
     * informed.
     */
    private void payResult(String method, String payload) {
        send(method, payload);
        if (payResultCallback != null) payResultCallback.run();
    }

    @Override
    public void onPaySuccess(String orderId, String cpOrderId, String extra) {
        // For example, order "A1", cp order "C1" and extra "x" give
        // {"order_id":"A1","cp_order_id":"C1","extra":"x"}.
        payResult("onPaySuccess", new JSONHelper().put("order_id", orderId).put("cp_order_id", cpOrderId)
                .put("extra", extra).toString());
    }

    @Override
    public void onPayCancel(String cpOrderId) {
        // The payload is the bare cp order id, not JSON, or "" when it is null.
        payResult("onPayCancel", cpOrderId == null ? "" : cpOrderId);
    }

    @Override
    public void onPayFail(String cpOrderId, int code, String msg) {
        // For example, code 2, msg "no funds" and cp order "C1" give {"code":2,"msg":"no
        // funds","cp_order_id":"C1"}.
        payResult("onPayFailed", error(code, msg).put("cp_order_id", cpOrderId).toString());
    }

    @Override
    public void onExitSuccess() {
        send("onExitSuccess", "");
    }

    @Override
    public void onExitFail(int code, String msg) {
        send("onExitFailed", error(code, msg).toString());
    }

    @Override
    public void onExtendSuccess(String modName, String infoJson) {
        send("onExtendSuccess", new JSONHelper().put("modName", modName).put("info", infoJson).toString());
    }

    @Override
    public void onExtendFail(String modName, String msg) {
        send("onExtendFailed", new JSONHelper().put("modName", modName).put("msg", msg).toString());
    }

    @Override
    public void onNotchSuccess(boolean hasNotch, int top, int bottom, int left, int right) {
        send("onNotchSuccess", new JSONHelper().put("hasNotch", hasNotch).put("top", top).put("bottom", bottom)
                .put("left", left).put("right", right).toString());
    }

    @Override
    public void onNotchFail(String msg, String data) {
        // Only the message text is sent; data is not passed to the game.
        send("onNotchFailed", msg);
    }

    @Override
    public void onNotificationClick(String notifyId, Map data) {
        // The Map is wrapped in a JSONObject so it nests under "data"; a null map puts null.
        send("onNotificationClick", new JSONHelper().put("notifyId", notifyId)
                .put("data", data == null ? null : new JSONObject(data)).toString());
    }

    @Override
    public void onPushToken(String token) {
        // A null token becomes "" so the game always gets a string.
        send("onPushToken", token == null ? "" : token);
    }

    @Override
    public void onAdvertData(String key, String json) {
        send("onAdvertData", new JSONHelper().put("key", key).put("data", json).toString());
    }

    @Override
    public void onFunctionResult(String function, int code, String msg) {
        // The error payload gains a "function" field naming the call the result belongs to.
        send("onFunctionResult", error(code, msg).put("function", function).toString());
    }

    @Override
    public void onStorage(String key, String value) {
        send("onStorage", new JSONHelper().put("key", key).put("value", value).toString());
    }
}
