/*
 * Reports device activation for ad attribution: activeByDeviceId picks a way to obtain a device
 * identifier (OAID on API 29 and above, IMEI below that when the phone-state permission is held,
 * or a permission explanation dialog), and its branches lead into sendActivateApp or straight into
 * sendDeviceEvent. sendActivateApp asks the server for an attribution match until one succeeds,
 * then always continues to sendDeviceEvent. sendDeviceEvent emits first-start or second-start
 * events and obtains the device launch token through deviceLaunch. Progress across calls is kept
 * in one SharedPreferences file (oaid, api_attribute, RequestPermissions, first_start, retention2)
 * and in SPHelper for the launch token. The dialog and popup fields are shared between the
 * permission prompt and its dismissal.
 */
package com.welnevia.advert.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welnevia.advert.AdvertHelper;
import com.welnevia.advert.IMEIUtil;
import com.welnevia.advert.Network;
import com.welnevia.advert.OAIDHelper;
import com.welnevia.advert.R;
import com.welnevia.oaid.OAID1025Adapter;
import com.welnevia.ui.BambooDialog;
import com.selteto.common.AppConfig;
import com.selteto.common.helper.CommonHelper;
import com.selteto.common.helper.JSONHelper;
import com.selteto.common.helper.SPHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.net.HttpCallback;
import com.selteto.common.permission.PermissionCallback;
import com.selteto.common.permission.PermissionHelper;
import com.selteto.common.util.log.SDKLog;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity 生命周期内的广告设备上报支撑类
 */
public class AdvertLifecycleHelper {
    private static final String TAG = "AdvertCN";

    /**
     * Receives the event names and user properties this class emits; it is invoked from network
     * and permission callbacks, so calls can arrive after the calling method has returned.
     */
    private final Callback callback;
    /**
     * Top banner shown while the system permission prompt is open; created in
     * showRequestPermissionsWindow, closed in dismissPermissionPrompt, and null until the first
     * request.
     */
    private PopupWindow popupWindow;
    /**
     * Explanation dialog built in requestPhoneState; kept as a field so the permission result
     * handler can dismiss it.
     */
    private BambooDialog bambooDialog;

    /**
     * 日志上报监听
     */
    public interface Callback {

        /**
         * 是否接受隐私协议
         */
        boolean isAcceptAgreement();

        /**
         * 设置一次性用户属性
         *
         * @param jsonData  属性信息
         */
        void taUserSetOnce(JSONObject jsonData);

        /**
         * 日志上报
         *
         * @param eventName 事件名
         * @param jsonData  属性信息
         */
        void taEvent(String eventName, JSONObject jsonData);

    }

    public AdvertLifecycleHelper(Callback callback) {
        this.callback = callback;
    }

    /**
     * 根据设备ID激活应用
     *
     * @param activity               当前Activity
     * @param context                上下文
     * @param packageAdPositionValue 包名广告位值
     */
    public void activeByDeviceId(Activity activity, Context context, String packageAdPositionValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE);
        String oaid = sharedPreferences.getString("oaid", "");
        // An identifier is fetched only when API attribution is on and the cached OAID is null or
        // at most one character long; once sendDeviceOaid has cached a longer value, later calls
        // take the else branch.
        if (AdvertHelper.isApiAttribution() && (oaid == null || oaid.length() <= 1)) {
            // On API 29 and above IMEI is not read; the OAID lookup is asynchronous, and
            // sendActivateApp runs inside the listener, so activation waits for the lookup to
            // finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String sourceChannel = AppConfig.getInstance().getSourceChannel();
                // Source channels containing either substring use OAID1025Adapter instead of
                // OAIDHelper.
                boolean shouldUseOAID1025 =
                        sourceChannel.contains("cn_bl")
                                || sourceChannel.contains("bilibili");
                if (shouldUseOAID1025) {
                    OAID1025Adapter.getOAID(
                            context,
                            new OAID1025Adapter.Listener() {
                                @Override
                                public void onSuccess(String oaid1025) {
                                    // This path sets DeviceInfo but does not call sendDeviceOaid,
                                    // so the OAID is not cached in preferences and the next call
                                    // fetches again.
                                    DeviceInfo.setOaid(oaid1025);
                                    sendActivateApp(context, packageAdPositionValue);
                                }

                                @Override
                                public void onError() {
                                    SDKLog.e(TAG, "OAID获取失败");
                                    // Activation still goes ahead on failure, just without an
                                    // OAID.
                                    sendActivateApp(context, packageAdPositionValue);
                                }
                            });
                } else {
                    // Even an empty result goes on to sendActivateApp; only a non-empty one is
                    // cached and reported as bamboo_device_oaid.
                    new OAIDHelper(
                            context,
                            fetchedOaid -> {
                                DeviceInfo.setOaid(fetchedOaid);
                                if (!fetchedOaid.isEmpty()) {
                                    sendDeviceOaid(context, fetchedOaid);
                                }
                                sendActivateApp(context, packageAdPositionValue);
                            });
                }
            } else if (PermissionHelper.hasReadPhoneStatePermission(activity)) {
                String imei = IMEIUtil.getIMEI(activity);
                DeviceInfo.setImei(imei);
                sendActivateApp(context, packageAdPositionValue);
            } else if (!activity.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE).getBoolean("RequestPermissions", false)) {
                // The dialog and popup are created on the UI thread, since this method may be
                // reached from a background callback.
                activity.runOnUiThread(() -> requestPhoneState(activity, packageAdPositionValue));
            } else {
                sendActivateApp(context, packageAdPositionValue);
            }
        } else {
            // The attribution branch above already leads to sendActivateApp, so report-activate is
            // only applied here, and device events are sent once per call.
            if (AppConfig.getInstance().isReportActivate()) {
                sendActivateApp(context, packageAdPositionValue);
            } else {
                sendDeviceEvent(context);
            }
        }
    }

    /**
     * 设备启动
     *
     * @param isSetUserOnce   是否设置一次性用户属性
     */
    public void deviceLaunch(boolean isSetUserOnce) {
        // An empty value means no launch token is stored yet; one is requested from the server and
        // then reused from SPHelper on later calls.
        String bambooDeviceLaunch = SPHelper.get("bamboo_device_launch", "");
        if ("".equals(bambooDeviceLaunch)) {
            Network.deviceLaunch(
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String json) {
                            JSONHelper jsonHelper = new JSONHelper(json);
                            JSONHelper data = jsonHelper.getJSONObject("data");
                            String bambooDeviceLaunchNew = data.getString("bamboo_device_launch");
                            // The token is saved before the optional user property is set, so
                            // later calls skip the request.
                            SPHelper.save("bamboo_device_launch", bambooDeviceLaunchNew);
                            if (isSetUserOnce) {
                                JSONHelper launchProperties = new JSONHelper();
                                launchProperties.put("bamboo_device_launch", bambooDeviceLaunchNew);
                                callback.taUserSetOnce(launchProperties.jsonObject());
                            }
                        }

                        // Nothing is saved on failure, so the next call requests the token again.
                        @Override
                        public void onFail(int statusCode, String errorMsg) {

                        }
                    });
        } else if (isSetUserOnce) {
            JSONHelper launchProperties = new JSONHelper();
            launchProperties.put("bamboo_device_launch", bambooDeviceLaunch);
            callback.taUserSetOnce(launchProperties.jsonObject());
        }
    }

    /**
     * 请求设备信息权限
     *
     * @param activity               当前Activity
     * @param packageAdPositionValue 包名广告位值
     */
    private void requestPhoneState(Activity activity, String packageAdPositionValue) {
        // Shows an explanation before the system prompt; Cancel activates without IMEI, and
        // Request shows the system prompt and activates once the result arrives.
        bambooDialog = new BambooDialog(activity);
        bambooDialog.setTitle("设备权限请求说明");
        bambooDialog.setContent("用于识别设备，进行信息推送和安全保障等功能。");
        bambooDialog.setCancelBtn("取消", new BambooDialog.ClickListener() {
            @Override
            public void onClick() {
                sendActivateApp(activity, packageAdPositionValue);
                bambooDialog.dismiss();
            }
        });
        bambooDialog.setConfirmBtn("请求", new BambooDialog.ClickListener() {
            @Override
            public void onClick() {
                // The banner is shown before the system prompt so it sits on screen while the user
                // decides; handlePhoneStatePermissionResult closes it.
                showRequestPermissionsWindow(activity);
                PermissionHelper.requestReadPhoneState(
                        activity,
                        new PermissionCallback() {
                            @Override
                            public void onGranted() {
                                handlePhoneStatePermissionResult(activity, true, packageAdPositionValue);
                            }

                            @Override
                            public void onDenied(List<String> deniedPermissions) {
                                handlePhoneStatePermissionResult(activity, false, packageAdPositionValue);
                            }
                        });
                // The dialog closes right after the request starts, without waiting for the user's
                // answer.
                bambooDialog.dismiss();
            }
        });
        bambooDialog.show();
        // Saved whichever button is later pressed; this is the flag activeByDeviceId reads to
        // avoid asking again.
        activity.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE).edit().putBoolean("RequestPermissions", true).apply();
    }

    private void handlePhoneStatePermissionResult(
            Activity activity, boolean granted, String packageAdPositionValue) {
        Context context = activity.getApplicationContext();
        // A denial skips the IMEI read but still leads to activation below.
        if (granted) {
            String imei = IMEIUtil.getIMEI(activity);
            DeviceInfo.setImei(imei);
        }
        dismissPermissionPrompt();
        sendActivateApp(context, packageAdPositionValue);
    }

    private void showRequestPermissionsWindow(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.bamboo_request_permissions, null);
        // The constructor's width of 200 and focusable=true are both overridden below: width
        // becomes the display width, height 60 converted by doToPx, and the window is made
        // non-focusable.
        popupWindow = new PopupWindow(view, 200, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
        popupWindow.setHeight(CommonHelper.doToPx(60));
        popupWindow.setFocusable(false);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Anchored to the decor view at offset (0,0) with no gravity, placing it at the top-left
        // of the window.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }

    private void dismissPermissionPrompt() {
        // Null checks cover a dialog or banner that was never created.
        if (bambooDialog != null) bambooDialog.dismiss();
        if (popupWindow != null) popupWindow.dismiss();
    }

    /**
     * 上报OAID设备事件
     * 日志类型：bamboo_device_oaid
     */
    private void sendDeviceOaid(Context context, String oaid) {
        // Empty OAIDs are neither cached nor reported.
        if (oaid.isEmpty()) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE);
        // Caching here is what makes activeByDeviceId skip OAID fetching on later calls.
        sharedPreferences.edit().putString("oaid", oaid).apply();
        final JSONHelper jsonHelper = new JSONHelper();
        jsonHelper.put("oaid", oaid);
        callback.taEvent("bamboo_device_oaid", jsonHelper.jsonObject());
    }

    /**
     * 上报激活应用
     */
    private void sendActivateApp(final Context context, String packageAdPositionValue) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE);
        // api_attribute becomes true only after a reply with code 0, so a failed request or a
        // non-zero code repeats the match on the next activation.
        boolean advertMatch = sharedPreferences.getBoolean("api_attribute", false);
        if (!advertMatch) {
            Network.advertMatch(packageAdPositionValue, context,
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            SDKLog.d(TAG, "advert math success " + result);
                            JSONHelper jsonHelper = new JSONHelper(result);
                            // A missing code defaults to -1 and is handled as a match error.
                            int code = jsonHelper.getInt("code", -1);
                            if (code == 0) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putBoolean("api_attribute", true);
                                JSONHelper dataHelper = jsonHelper.getJSONObject("data");
                                // A click_id of 0 or absent means no ad click matched: the flag is
                                // still set, but the first channel and advert_match are left
                                // unchanged.
                                int clickId = dataHelper.getInt("click_id", 0);
                                if (clickId != 0) {
                                    String sourceChannel = dataHelper.getString("source_channel");
                                    String packageName = dataHelper.getString("package_name");
                                    // An empty source_channel falls back to the currently
                                    // configured channel before it is saved as the first channel.
                                    if (sourceChannel.isEmpty()) {
                                        sourceChannel = AppConfig.getInstance().getSourceChannel();
                                    }
                                    AppConfig.getInstance().saveFirstChannel(sourceChannel, "", packageName);
                                    editor.putString("advert_match", dataHelper.toString());
                                }
                                editor.apply();
                            } else {
                                SDKLog.e(TAG, "match error");
                            }
                            // Device events follow the match on every outcome: success, error
                            // code, request failure, or an earlier match.
                            sendDeviceEvent(context);
                        }

                        @Override
                        public void onFail(int statusCode, String errorMsg) {
                            sendDeviceEvent(context);
                        }
                    });
        } else {
            sendDeviceEvent(context);
        }
    }

    /**
     * 上报设备事件
     */
    private void sendDeviceEvent(Context context) {
        // Cloud full-package builds emit this extra event on every call.
        if ("CloudFullPackage".equals(AppConfig.getInstance().getPackageType())) {
            callback.taEvent("bamboo_cloud_full_package", new JSONObject());
        }
        sendFirstEvent(context);
        // Passing false fetches the launch token if missing but never sets it as a user property.
        deviceLaunch(false);
    }

    /**
     * 上报首次终端事件及留存
     * 日志类型：bamboo_device_first
     */
    private void sendFirstEvent(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("zhuzi_game_sdk", Context.MODE_PRIVATE);
        // The default of true makes an empty preferences file count as a first start.
        boolean firstStart = sharedPreferences.getBoolean("first_start", true);
        if (firstStart) {
            // The flag is cleared before the events are sent, so the first-start pair is emitted
            // once.
            sharedPreferences.edit().putBoolean("first_start", false).apply();
            callback.taEvent("bamboo_device_first", new JSONObject());
            callback.taEvent("bamboo_device_add", new JSONObject());
        } else {
            // Trace: first call emits bamboo_device_first and bamboo_device_add, second call emits
            // retention2, and every later call emits nothing.
            boolean retention2 = sharedPreferences.getBoolean("retention2", true);
            if (retention2) {
                sharedPreferences.edit().putBoolean("retention2", false).apply();
                callback.taEvent("retention2", new JSONObject());
            }
        }
    }
}
