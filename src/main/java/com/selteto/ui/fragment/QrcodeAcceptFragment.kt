package com.selteto.ui.fragment

import android.os.Bundle
import android.view.View

import com.selteto.common.helper.StringHelper

/**
 * 接受扫码弹窗
 * The default device model gives the no-argument constructor that the fragment manager uses to
 * re-create the dialog.
 */
class QrcodeAcceptFragment(val deviceModel: String = "") : BambooAlertDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.isClickable = true
        // The device model is displayed only after passing through
        // StringHelper.decodeReadableText.
        setMessage("确认在设备“${StringHelper.decodeReadableText(deviceModel)}”登录吗？")
        setNegativeButton("取消")
    }

    /**
     * onViewCreated adds only the cancel button. The confirm button is added here together with
     * its callback.
     */
    fun setOnConfirm(onConfirm: () -> Unit): QrcodeAcceptFragment {
        setPositiveButton("确认登录", onConfirm)
        return this
    }
}
