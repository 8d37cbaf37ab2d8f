package com.selteto.ui.fragment

import android.os.Bundle
import android.view.View

/**
 * 仅有一个确定按钮的弹窗。
 */
class OneButtonAlertDialogFragment(
    private val messageContent: String,
    private val btnText: String = "确定"
) : BambooAlertDialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Message and button label are applied each time the view is created, after the base class
        // has built its views.
        setMessage(messageContent)
        setPositiveButton(btnText)
    }

    /**
     * Reuses btnText so attaching the callback keeps the same label.
     */
    fun setOnConfirm(onConfirm: () -> Unit): OneButtonAlertDialogFragment {
        setPositiveButton(btnText, onConfirm)
        return this
    }
}
