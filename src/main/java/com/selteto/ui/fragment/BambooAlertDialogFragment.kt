/*
 * A reusable dialog fragment that shows an optional title, a message and up to two buttons over a
 * dark mask that is lighter and blurred when the system supports cross-window blur. Callers
 * configure it through chained setters that store text and click lambdas in fields. Each setter
 * calls refreshView, which only changes views once onCreateView has inflated the layout and
 * initView has looked them up, so values set before showing are applied at inflation. onStart then
 * applies outside-touch cancellation, window blur and full-screen system UI flags. A button click
 * runs its stored lambda first and then dismisses the dialog unless autoDismiss was turned off.
 */
package com.selteto.ui.fragment

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selteto.ui.R

/**
 * 应用内封装的 Bamboo 风格对话框组件
 * 特点：
 * 1. 使用自定义布局 (bamboo_common_alert_dialog.xml)。
 * 2. 背景遮罩：黑色半透明 + 背景高斯模糊效果（系统支持时）。
 */
open class BambooAlertDialogFragment : DialogFragment() {

    /**
     * Texts live in fields so the setters work before the view exists; a null or empty title or
     * button text hides that view in refreshView.
     */
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null
    /**
     * Read only in onStart, so changing it while the dialog is already started has no effect until
     * the next onStart.
     */
    private var canceledOnTouchOutside = false
    /**
     * When true, either button dismisses the dialog after its callback has run.
     */
    private var autoDismiss: Boolean = true

    /**
     * These stay null until initView runs, which is what turns refreshView into a no-op before
     * inflation.
     */
    private var tvTitle: TextView? = null
    private var tvMessage: TextView? = null
    private var btnNegative: Button? = null
    private var btnPositive: Button? = null

    private var onPositiveClick: (() -> Unit)? = null
    private var onNegativeClick: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE removes the platform title area, so only the layout's own tv_title shows
        // a title.
        setStyle(STYLE_NO_TITLE, R.style.BambooDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.bamboo_common_alert_dialog, container, false)
        initView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 根层背景层 根据是否支持模糊设置背景颜色
        view.isClickable = true
        updateMaskBackground(view)
    }

    override fun onStart() {
        super.onStart()
        // The Dialog exists by onStart, so the stored flag is pushed to it here rather than in the
        // setter.
        dialog?.setCanceledOnTouchOutside(canceledOnTouchOutside)
        applyBackgroundBlur()
        // Hides the status and navigation bars with sticky immersive mode, so a swipe shows them
        // only briefly; the LAYOUT flags make content lay out as if the bars were absent, so it
        // does not resize when they reappear.
        dialog?.window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun applyBackgroundBlur() {
        val window = dialog?.window ?: return
        if (!isBlurAvailable()) return

        // 在 Window 层面应用背景模糊
        val radius = (20 * resources.displayMetrics.density).toInt()
        // setBackgroundBlurRadius needs API 31, which isBlurAvailable has already confirmed.
        window.setBackgroundBlurRadius(radius)
    }

    private fun updateMaskBackground(view: View) {
        // 开启高斯模糊时，遮罩透明度降低
        // 未开启时，保持默认的 70% 透明度
        view.setBackgroundResource(
            if (isBlurAvailable()) R.color.c_black_rate30 else R.color.c_black_rate70
        )
    }

    /** 判断当前系统版本和硬件是否支持背景高斯模糊。Android 12 (API 31) 及以上版本才支持。 */
    private fun isBlurAvailable(): Boolean {
        // Both conditions must hold: the API level check keeps the API 31 call from running on
        // older systems, and isCrossWindowBlurEnabled can still be false at runtime; a null
        // WindowManager also yields false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                requireContext().getSystemService(WindowManager::class.java)
                    ?.isCrossWindowBlurEnabled == true
    }

    /**
     * Called from onCreateView, so the lookups happen once per inflation and refreshView
     * immediately applies anything set before the dialog was shown.
     */
    private fun initView(view: View) {
        tvTitle = view.findViewById(R.id.tv_title)
        tvMessage = view.findViewById(R.id.tv_message)
        btnNegative = view.findViewById(R.id.btn_negative)
        btnPositive = view.findViewById(R.id.btn_positive)

        refreshView()

        // The callback runs before dismissal; dismissAllowingStateLoss does not throw if the click
        // arrives after the host has saved its state.
        btnNegative?.setOnClickListener {
            onNegativeClick?.invoke()
            if (autoDismiss) {
                dismissAllowingStateLoss()
            }
        }

        btnPositive?.setOnClickListener {
            onPositiveClick?.invoke()
            if (autoDismiss) {
                dismissAllowingStateLoss()
            }
        }
    }

    private fun refreshView() {
        if (tvTitle != null) {
            // TextUtils.isEmpty treats null and "" alike, so either hides the title.
            if (TextUtils.isEmpty(title)) {
                tvTitle?.visibility = View.GONE
            } else {
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = title
            }
        }

        if (tvMessage != null) {
            // Unlike the title, the message view is never hidden; a null message just shows as
            // empty text.
            tvMessage?.text = message ?: ""
        }

        if (btnNegative != null) {
            if (TextUtils.isEmpty(negativeText)) {
                btnNegative?.visibility = View.GONE
            } else {
                btnNegative?.visibility = View.VISIBLE
                btnNegative?.text = negativeText
            }
        }

        if (btnPositive != null) {
            if (TextUtils.isEmpty(positiveText)) {
                btnPositive?.visibility = View.GONE
            } else {
                btnPositive?.visibility = View.VISIBLE
                btnPositive?.text = positiveText
            }
        }
    }

    /**
     * Works before or after the view exists and returns this, so calls can be chained.
     */
    fun setTitle(text: CharSequence?): BambooAlertDialogFragment {
        this.title = text
        refreshView()
        return this
    }

    fun setMessage(text: CharSequence?): BambooAlertDialogFragment {
        this.message = text
        refreshView()
        return this
    }

    /**
     * A null or empty text hides the button; with the default null onClick the button still
     * dismisses when autoDismiss is on.
     */
    fun setPositiveButton(
        text: CharSequence?,
        onClick: (() -> Unit)? = null
    ): BambooAlertDialogFragment {
        this.positiveText = text
        this.onPositiveClick = onClick
        refreshView()
        return this
    }

    fun setNegativeButton(
        text: CharSequence?,
        onClick: (() -> Unit)? = null
    ): BambooAlertDialogFragment {
        this.negativeText = text
        this.onNegativeClick = onClick
        refreshView()
        return this
    }

    /**
     * No refresh is needed because the flag is read at click time, so the change applies to the
     * next click.
     */
    fun setAutoDismiss(autoDismiss: Boolean): BambooAlertDialogFragment {
        this.autoDismiss = autoDismiss
        return this
    }

    fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): BambooAlertDialogFragment {
        this.canceledOnTouchOutside = canceledOnTouchOutside
        return this
    }

    companion object {
        /**
         * Builds a bare instance with no arguments Bundle; all configuration comes from the
         * setters.
         */
        fun newInstance(): BambooAlertDialogFragment {
            return BambooAlertDialogFragment()
        }
    }
}
