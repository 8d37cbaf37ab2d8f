/*
 * Runs a QR-code login flow: a logged-in user scans a code, the app looks the code up on the
 * server, saves it, asks the user to confirm, then tells the server the login is accepted. Control
 * moves from showScanQrCode to startScanQrCodeFragment and then to a callback registered under a
 * random key. From there it goes through handleScanResult, requestQrcodeInfo, parseQrcodeInfo,
 * saveQrcode, showConfirmDialog and acceptQrcode, each started from the previous step's success
 * callback. The scan fragment is passed down the chain, so any step can finish it or restart the
 * scan. The private show helper resolves a usable activity for every screen the flow opens.
 */
package com.welnevia.manager

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.Fragment
import com.welnevia.net.HttpClient
import com.selteto.common.helper.SPHelper
import com.selteto.common.helper.ToastUtils
import com.selteto.common.net.HttpCallback
import com.selteto.common.util.SystemViewUtil
import com.selteto.common.util.log.SDKLog
import com.selteto.ui.dialog.CommonConfirmDialog
import com.selteto.ui.fragment.ForcePermissionFragment
import com.selteto.ui.fragment.FullScreenAlertDialogFragment
import com.selteto.ui.fragment.ScanQrCodeFragment
import com.selteto.ui.manager.FragmentUIManager
import org.json.JSONObject
import java.util.UUID

object BambooFragmentManager {

    private const val TAG = "BambooFragmentManager"
    private const val MSG_QRCODE_PARSE_ERROR = "解析二维码异常"
    private const val MSG_QRCODE_EMPTY = "解析二维码失败：返回数据为空"
    private const val MSG_QRCODE_FORMAT = "解析二维码失败：数据格式错误"
    private const val MSG_QRCODE_PARAMS = "二维码参数不全"
    private const val MSG_QRCODE_SAVE_FAIL = "保存二维码失败"
    private const val MSG_QRCODE_INFO_FAIL = "获取二维码信息失败"
    private const val MSG_QRCODE_LOGIN_FAIL = "登录失败"
    private var lastToastTime = 0L

    fun showScanQrCode(context: Context) {
        // When called off the main thread, the call is reposted to the main looper and the current
        // call returns, so the token check and the fragment transaction only run on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 在主线程中调用
            Handler(Looper.getMainLooper()).post {
                showScanQrCode(context)
            }
            return
        }
        // 未登录时不允许扫码
        val token = SPHelper.get("BambooToken","")
        if(token.isEmpty()){
            ToastUtils.showToast(context,"当前还没登录，需要登录后再扫码")
            return
        }
        startScanQrCodeFragment(context)
    }

    private fun startScanQrCodeFragment(context: Context){
        // 创建一个回调，当扫码结果返回时触发
        val requestKey = java.util.UUID.randomUUID().toString()
        val fragment = ScanQrCodeFragment.newInstance(requestKey,false)
        // The callback receives the scanning fragment itself, so the later network steps can close
        // it or restart scanning.
        ScanQrCodeFragment.registerScanResultCallback(requestKey) { scanFragment,qrcode->
            // 在回调中执行我们想要的操作
            handleScanResult(scanFragment,qrcode)
            true
        }

        // 显示Fragment
        val shown = show(context, fragment, forceNewActivity = true, requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)

        // If show reports false, no fragment was handed off and no result will arrive, so the
        // callback registered under this key is removed.
        if (!shown) {
            ScanQrCodeFragment.clearScanResultCallback(requestKey)
        }
    }

    /// 显示屏幕扫二维码
    fun showScanQrCodeReal(context: Context) {
        // Delegates entirely, so the main-thread hop and the login check apply here too.
        showScanQrCode(context)
    }

    // 显示权限申请弹窗
    fun showForcePermission(context: Context, fragment: ForcePermissionFragment) {
        // Uses show's defaults: the current activity, no separate host and an unspecified
        // orientation. The Boolean result is ignored.
        show(context, fragment)
    }


    // 处理扫码结果
    private fun handleScanResult(fragment: ScanQrCodeFragment,result: String) {
        SDKLog.i(TAG,"QR Code detected: $result")
        requestQrcodeInfo(fragment,result)
    }

    // 发送请求获取二维码信息
    private fun requestQrcodeInfo(fragment: ScanQrCodeFragment,result: String) {
        HttpClient.getQrcodeInfo(result, object : HttpCallback {
            override fun onSuccess(json: String?) {
                SDKLog.i(TAG, "getQrcodeInfo success: $json")
                // The reply can arrive after the fragment has lost its context; the flow then only
                // logs and stops, leaving the fragment as it is.
                val context = fragment.context ?: run {
                    SDKLog.e(TAG, "Fragment context is null")
                    return
                }
                val info = parseQrcodeInfo(context, json)
                if (info == null) {
                    // parseQrcodeInfo has already shown the reason as a toast, so only the scanner
                    // is closed here.
                    fragment.finish()
                } else {
                    saveQrcode(fragment, info)
                }
            }

            override fun onFail(code: Int, msg: String?) {
                SDKLog.e(TAG, "getQrcodeInfo failure: $code --- $msg")
                val context = fragment.context ?: return

                // Codes 100015 and 100016 get a one-button alert that closes the scanner. Any
                // other code offers "retry", which calls restartScan, or "cancel", which calls
                // finish.
                when (code) {
                    100015 -> {
                        val alertFragment = FullScreenAlertDialogFragment.create("二维码已被使用", "确认", { fragment.finish() })
                        show(context, alertFragment)
                    }
                    100016 -> {
                        val alertFragment = FullScreenAlertDialogFragment.create("二维码已过期", "确认",{ fragment.finish() })
                        show(context, alertFragment)
                    }
                    else -> {
                        val alertFragment = FullScreenAlertDialogFragment.create("扫码失败，请刷新二维码后重试", "重试", { fragment.restartScan() }, "取消", { fragment.finish() })
                        show(context, alertFragment)
                    }
                }
            }
        })
    }

    /**
     * Holds the four values read from the response's data object; the same four are sent unchanged
     * to both saveQrcode and saveQrcodeAccepted.
     */
    internal data class QrcodeInfo(
        val deviceId: String,
        val deviceMode: String,
        val ts: String,
        val nonce: String
    )

    /**
     * Returns null on every failure after showing an error toast, so callers only need to close
     * the scanner.
     */
    internal fun parseQrcodeInfo(context: Context,json: String?): QrcodeInfo? {
        if (json.isNullOrEmpty()) {
            ToastUtils.showErrorToast(context, "解析二维码失败：返回数据为空", null);
            return null;
        }

        return try {
            val root = JSONObject(json)
            // optJSONObject gives null when "data" is absent or not an object; for example,
            // {"data":"x"} ends here with the format-error toast.
            val data = root.optJSONObject("data")
            if (data == null) {
                ToastUtils.showErrorToast(context, "解析二维码失败：数据格式错误", null)
                return null
            }

            // optString returns an empty string for a missing key, so the check below treats
            // absent and empty fields alike.
            val deviceId = data.optString("device_id")
            val deviceMode = data.optString("device_mode")
            val ts = data.optString("ts")
            val nonce = data.optString("nonce")

            // For example, {"data":{"device_id":"a","device_mode":"b","ts":"1"}} has no nonce, so
            // it shows the parameters toast and returns null.
            if (deviceId.isEmpty() || deviceMode.isEmpty() || ts.isEmpty() || nonce.isEmpty()) {
                ToastUtils.showErrorToast(context, MSG_QRCODE_PARAMS, null)
                return null
            }

            QrcodeInfo(deviceId, deviceMode, ts, nonce)
        } catch (e: Exception) {
            SDKLog.e(TAG, "解析二维码响应异常: $e")
            ToastUtils.showErrorToast(context, MSG_QRCODE_PARSE_ERROR, null)
            return null
        }
    }

    // 保存二维码
    internal fun saveQrcode(fragment: ScanQrCodeFragment, info: QrcodeInfo) {
        // The confirm dialog is only offered after the server has stored the scanned values. On
        // failure the server's message is shown as detail and the scanner closes.
        HttpClient.saveQrcode(info.deviceId, info.deviceMode, info.ts, info.nonce, object : HttpCallback {
            override fun onSuccess(json: String?) {
                SDKLog.i(TAG, "saveQrcode success: $json")
                // 显示确认登录弹窗
                showConfirmDialog(fragment, info)
            }

            override fun onFail(code: Int, msg: String?) {
                SDKLog.e(TAG, "saveQrcode failure: $code $msg")
                val context = fragment.context ?: return
                ToastUtils.showErrorToast(context, "保存二维码失败", msg)
                fragment.finish()
            }
        })
    }

    // 二维码确认登录弹窗
    internal fun showConfirmDialog(fragment: ScanQrCodeFragment, info: QrcodeInfo) {
        val context = fragment.context ?: return
        val activity = SystemViewUtil.findActivity(context)
        // The dialog needs a live activity. Without one, the scanner is closed so it does not stay
        // open waiting for a confirmation that cannot be shown.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            SDKLog.e(TAG, "Dialog display failed: activity unavailable, context=$context")
            fragment.finish()
            return
        }
        // Building and showing the dialog is posted to the activity's UI thread, so it runs there
        // whichever thread calls this method.
        activity.runOnUiThread {
            val confirmDialog = CommonConfirmDialog(activity)
            confirmDialog.setTitle("提示")
            confirmDialog.setContent(
                "即将登录绿梦：时空之声。请确认是本人操作。\n登录设备：${info.deviceMode}"
            )
            confirmDialog.setCancelButton("取消") {
                fragment.finish()
            }
            // This handler does not dismiss the dialog itself; acceptQrcode dismisses it in every
            // outcome except an early return for a missing context or activity.
            confirmDialog.setConfirmButton("确认登录", false) {
                acceptQrcode(fragment, info, confirmDialog)
            }
            confirmDialog.show()
        }
    }

    // 确认二维码登录
    private fun acceptQrcode(fragment: ScanQrCodeFragment, info: QrcodeInfo, confirmDialog: CommonConfirmDialog) {
        // If either lookup fails, the method returns silently and the confirm dialog stays on
        // screen.
        val context = fragment.context ?: return
        val activity = SystemViewUtil.findActivity(context) ?: return
        HttpClient.saveQrcodeAccepted(info.deviceId, info.deviceMode, info.ts, info.nonce, object : HttpCallback {
            override fun onSuccess(json: String?) {
                SDKLog.i(TAG, "saveQrcodeAccepted success: $json")
                ToastUtils.showToast(activity, "登录成功")
                // On success the scanner is finished first and then the dialog is dismissed.
                fragment.finish()
                confirmDialog.dismiss()
            }

            override fun onFail(code: Int, msg: String?) {
                SDKLog.e(TAG, "getQrcodeInfo failure: $code --- $msg")

                val context = fragment.context ?: return

                // Uses the same code mapping as requestQrcodeInfo. Because the confirm dialog is
                // still showing behind the alert, every button also dismisses it.
                when (code) {
                    100015 -> {
                        val alertFragment = FullScreenAlertDialogFragment.create("二维码已被使用", "确认", {
                            confirmDialog.dismiss()
                            fragment.finish()
                        })
                        show(context, alertFragment)
                    }
                    100016 -> {
                        val alertFragment = FullScreenAlertDialogFragment.create("二维码已过期", "确认", {
                            confirmDialog.dismiss()
                            fragment.finish()
                        })
                        show(context, alertFragment)
                    }
                    else -> {
                        val alertFragment = FullScreenAlertDialogFragment.create(
                            "扫码失败，请刷新二维码后重试",
                            "重试",
                            {
                                confirmDialog.dismiss()
                                fragment.restartScan()
                            },
                            "取消",
                            {
                                confirmDialog.dismiss()
                                fragment.finish()
                            }
                        )
                        show(context, alertFragment)
                    }
                }
            }
        })
    }

    /**
     * Returns false when the context has no activity or the activity is finishing or destroyed.
     * Otherwise it returns true once the fragment is passed to FragmentUIManager, so true does not
     * mean the fragment became visible.
     */
    private fun show(
        context: Context,
        fragment: Fragment,
        forceNewActivity: Boolean = false,
        requestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
    ): Boolean {
        val activity = SystemViewUtil.findActivity(context)
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
            SDKLog.e(TAG, "Activity unavailable: $activity")
            return false
        }
        if (activity == null) {
            SDKLog.e(TAG, "Context is not Activity: $context")
            return false
        }

        // With forceNewActivity, the fragment goes into a separate host with the requested
        // orientation and a failure callback. Otherwise it is shown in the found activity and the
        // orientation is not used.
        if (forceNewActivity) {
            FragmentUIManager.showFragmentInHost(activity, fragment, requestedOrientation) { reason, throwable ->
                SDKLog.e(
                    TAG,
                    "show host fragment failed: reason=$reason, fragment=${fragment.javaClass.name}",
                    throwable,
                )
                // startScanQrCodeFragment only clears the callback when show returns false. A
                // later host failure is therefore the only place where the scan callback is
                // removed.
                if (fragment is ScanQrCodeFragment) {
                    fragment.clearScanResultCallback()
                }
            }
        } else {
            FragmentUIManager.showFragment(activity, fragment)
        }
        return true
    }
}
