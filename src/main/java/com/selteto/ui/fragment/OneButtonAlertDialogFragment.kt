package com.selteto.ui.fragment

import android.os.Bundle
import android.view.View

/**
 * 仅有一个确定按钮的弹窗。
 * Every parameter has a default, so the class also has the no-argument constructor that the
 * fragment manager uses to re-create the dialog; like the base class's values, the message is
 * not kept then.
 */
class OneButtonAlertDialogFragment(
    private val messageContent: String = "",
    private val btnText: String = "确定"
) : BambooAlertDialogFragment() {

    private var onConfirm: (() -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Message and button label are applied each time the view is created, after the base class
        // has built its views; the callback set through setOnConfirm is passed again with the label.
        setMessage(messageContent)
        setPositiveButton(btnText, onConfirm)
    }

    /**
     * Reuses btnText so attaching the callback keeps the same label.
     */
    fun setOnConfirm(onConfirm: () -> Unit): OneButtonAlertDialogFragment {
        this.onConfirm = onConfirm
        setPositiveButton(btnText, onConfirm)
        return this
    }
}
