/*
 * Hosts ScanQrCodeScreen as this fragment's Compose content; each string reported through
 * onQrCodeDetected is shown in a toast after a fixed label prefix.
 */
package com.selteto.ui.fragment

import androidx.compose.runtime.Composable

import com.selteto.common.helper.ToastUtils
import com.selteto.ui.compose.ScanQrCodeScreen
import com.selteto.ui.fragment.base.BambooComposeFragment

/**
 * 使用 Jetpack Compose 实现的扫码 Fragment
 */
class ScanQrCodeComposeFragment : BambooComposeFragment() {

    @Composable
    override fun ComposeContent() {
        ScanQrCodeScreen(
            onQrCodeDetected = { qrCode ->
                ToastUtils.showToast(context, "Compose扫描结果: $qrCode")
            }
        )
    }
}
