/*
 * Decides whether the app that a payment channel needs is installed before paying.
 * checkPayClientInstallStatus maps the channel name to a known client. Unknown channels, the
 * ALIPAY client and devices below Android 11 (R) pass without a lookup; other cases ask
 * PackageManager. The returned status carries the client's display name for messages.
 * passesPackageInstallCheck runs the same lookup for any package name.
 */
package com.selteto.common.helper

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

/**
 * 根据支付方式校验目标支付客户端是否已安装。
 */
object PayClientInstallHelper {

    @JvmStatic
    fun checkPayClientInstallStatus(
        context: Context,
        channelName: String?
    ): PayClientInstallStatus {
        // Null or unknown channels, e.g. "unionpay", pass with an empty display name.
        val payClient = resolvePayClient(channelName) ?: return PayClientInstallStatus.checkPassed()
        if (payClient == PayClient.ALIPAY) {
            return PayClientInstallStatus.checkPassed(payClient.displayName)
        }
        // Below R the lookup is skipped and the status reports passed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return PayClientInstallStatus.checkPassed(payClient.displayName)
        }
        return PayClientInstallStatus(
            isCheckPassed = isPackageInstalled(context, payClient.packageName),
            displayName = payClient.displayName
        )
    }

    @JvmStatic
    fun passesPackageInstallCheck(context: Context, packageName: String?): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true
        }
        // Only reached on R and later, where a null or blank name fails.
        if (packageName.isNullOrBlank()) {
            return false
        }
        return isPackageInstalled(context, packageName)
    }

    private fun resolvePayClient(channelName: String?): PayClient? {
        // Null becomes empty and case is folded, so "WXPay_App" maps to WECHAT.
        return when ((channelName ?: "").lowercase(Locale.ROOT)) {
            "alipay_app", "alipay" -> PayClient.ALIPAY
            "wxpay", "wxpay_app" -> PayClient.WECHAT
            else -> null
        }
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // TIRAMISU (API 33) added the PackageInfoFlags overload; older versions use the
            // int-flag form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0)
            }
            // A found package counts as installed; NameNotFoundException means it is not installed
            // or not visible to this app.
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    private enum class PayClient(val packageName: String, val displayName: String) {
        ALIPAY(
            packageName = "com.eg.android.AlipayGphone",
            displayName = "\u652F\u4ED8\u5B9D"
        ),
        WECHAT(
            packageName = "com.tencent.mm",
            displayName = "\u5FAE\u4FE1"
        )
    }

    data class PayClientInstallStatus(
        val isCheckPassed: Boolean,
        val displayName: String
    ) {
        companion object {
            fun checkPassed(displayName: String = ""): PayClientInstallStatus {
                return PayClientInstallStatus(isCheckPassed = true, displayName = displayName)
            }
        }
    }
}
