/*
 * A permission prompt built on BambooAlertDialogFragment that sends the user either to the app's
 * notification settings or to its app details page. The two factories store the non-empty texts
 * and a target code in the arguments Bundle, so they survive fragment recreation. onViewCreated
 * reads them back, substitutes defaults, and configures the message and buttons through the
 * parent's setters. The positive button opens the chosen settings screen, and the notification
 * route falls back to the app details page if starting it throws. Both buttons also dismiss the
 * dialog because autoDismiss keeps its default of true.
 */
package com.selteto.ui.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import kotlin.jvm.JvmStatic

/**
 * 强制权限设置提示 Fragment
 * 用于引导用户前往系统设置页面开启所需权限（如通知权限等）。
 *
 * 支持自定义提示文案、确认/取消按钮文本和设置页面跳转目标。
 *
 * 使用方式：
 *
 * 1. 通知权限引导
 * ```kotlin
 * ForcePermissionFragment.newNotificationSettingsInstance(
 *     message = "通知权限未开启，将无法收到推送通知。请开启通知权限。",
 *     positiveText = "去设置",
 *     negativeText = "取消"
 * ).show(supportFragmentManager, "GuideNotificationFragment")
 * ```
 *
 * 2. 其他自定义权限引导（跳转到应用详情页）
 * ```kotlin
 * ForcePermissionFragment.newInstance(
 *     message = "Overlay功能需要悬浮窗权限",
 *     positiveText = "去设置",
 *     negativeText = "取消"
 * ).show(supportFragmentManager, "ForcePermission")
 * ```
 */
class ForcePermissionFragment : BambooAlertDialogFragment() {

    companion object {
        private const val KEY_MESSAGE = "key_message"
        private const val KEY_POSITIVE_TEXT = "key_positive_text"
        private const val KEY_NEGATIVE_TEXT = "key_negative_text"
        private const val KEY_SETTING_TARGET = "key_setting_target"

        /**
         * These codes are stored in the Bundle; openSettings treats any value other than
         * TARGET_NOTIFICATION as the app details page.
         */
        private const val TARGET_APP_DETAIL = 0
        private const val TARGET_NOTIFICATION = 1

        /**
         * 创建强制权限设置提示实例（跳转到应用详情页）
         *
         * @param message 弹窗文案（为空时显示默认文案）
         * @param positiveText 确认按钮文本（为空时显示默认文本"去设置"）
         * @param negativeText 取消按钮文本（为空时显示默认文本"取消"）
         * @return 配置好的 ForcePermissionFragment 实例
         */
        fun newInstance(
            message: String? = null,
            positiveText: String? = null,
            negativeText: String? = null
        ): ForcePermissionFragment {
            return create(message, positiveText, negativeText, TARGET_APP_DETAIL)
        }

        /**
         * 创建通知权限引导实例（跳转到应用通知设置页）
         *
         * @param message 弹窗文案（为空时显示默认文案）
         * @param positiveText 确认按钮文本（为空时显示默认文本"去设置"）
         * @param negativeText 取消按钮文本（为空时显示默认文本"取消"）
         * @return 配置好的 ForcePermissionFragment 实例
         */
        @JvmStatic
        fun newNotificationSettingsInstance(
            message: String? = null,
            positiveText: String? = null,
            negativeText: String? = null
        ): ForcePermissionFragment {
            return create(message, positiveText, negativeText, TARGET_NOTIFICATION)
        }

        private fun create(
            message: String?,
            positiveText: String?,
            negativeText: String?,
            settingTarget: Int
        ): ForcePermissionFragment {
            val fragment = ForcePermissionFragment()
            val args = Bundle()
            // Empty strings are left out of the Bundle so onViewCreated falls back to its
            // defaults; for example, message = "" shows the default message.
            if (!message.isNullOrEmpty()) args.putString(KEY_MESSAGE, message)
            if (!positiveText.isNullOrEmpty()) args.putString(KEY_POSITIVE_TEXT, positiveText)
            if (!negativeText.isNullOrEmpty()) args.putString(KEY_NEGATIVE_TEXT, negativeText)
            args.putInt(KEY_SETTING_TARGET, settingTarget)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * super has already run initView, so each setter below updates the visible views at once
     * through refreshView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val message = arguments?.getString(KEY_MESSAGE) ?: "需要开启权限才能正常使用功能，请前往设置页面开启权限。"
        val positiveText = arguments?.getString(KEY_POSITIVE_TEXT) ?: "去设置"
        val negativeText = arguments?.getString(KEY_NEGATIVE_TEXT) ?: "取消"

        setMessage(message)
        // The empty lambda makes the button do nothing beyond the parent's auto-dismiss.
        setNegativeButton(negativeText) { }
        setPositiveButton(positiveText) {
            // A missing key or null arguments both resolve to TARGET_APP_DETAIL; if the fragment
            // has no context, nothing opens, but the dialog is still dismissed.
            context?.let { openSettings(it, arguments?.getInt(KEY_SETTING_TARGET, TARGET_APP_DETAIL) ?: TARGET_APP_DETAIL) }
        }
    }

    /**
     * 跳转系统设置页面
     *
     * @param context 上下文
     * @param settingTarget 设置页面目标类型
     */
    private fun openSettings(context: Context, settingTarget: Int) {
        if (settingTarget == TARGET_NOTIFICATION) {
            openNotificationSettings(context)
        } else {
            openAppDetailSettings(context)
        }
    }

    /**
     * 跳转应用通知设置页
     * API 26+ 通过 EXTRA_APP_PACKAGE 传包名，低版本通过 app_package / app_uid 传参；
     * 跳转失败时 fallback 到应用详情页
     *
     * @param context 上下文
     */
    private fun openNotificationSettings(context: Context) {
        try {
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                }
            } else {
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                }
            }
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            openAppDetailSettings(context)
        }
    }

    /**
     * 跳转应用详情设置页（通用权限）
     *
     * @param context 上下文
     */
    private fun openAppDetailSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // The package: URI built from the package name tells the settings screen which app's
            // details to show.
            data = Uri.fromParts("package", context.packageName, null)
        }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
