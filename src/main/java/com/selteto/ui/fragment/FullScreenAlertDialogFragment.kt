/*
 * Shows a dialog whose window covers the whole screen: a dark mask view sits behind a central
 * panel with an optional title, a message and up to two buttons. Callers set texts and callbacks
 * through chained setters or create(). Until onCreateView inflates the layout, the setters only
 * store values. Then initView records the buttons' layout margins and refreshView applies the
 * stored values; later setter calls redraw at once. onStart makes the window transparent, edge to
 * edge and immersive, and adds a window blur on API 31 and above. Texts and the two flags are
 * written to and read back from the saved-state bundle.
 */
package com.selteto.ui.fragment

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.selteto.ui.R

/**
 * 全屏遮罩弹窗。
 * - 暗遮罩始终全屏；Android 12+ 在可用时启用背景模糊
 * - 支持顶部标题、正文、主次按钮，统一样式由共享布局控制
 */
class FullScreenAlertDialogFragment : DialogFragment() {

    /**
     * Read by the root view's click listener. Because onStart turns off the Dialog's own
     * outside-touch cancelling, this flag alone decides whether a tap on the mask closes the
     * dialog.
     */
    private var canceledOnTouchOutside = false

    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var positiveText: CharSequence? = null
    private var negativeText: CharSequence? = null

    /**
     * Invoked when the matching button is tapped, before the optional dismiss; when null, a tap
     * only dismisses, and only if autoDismiss is true.
     */
    private var onPositiveClick: (() -> Unit)? = null
    private var onNegativeClick: (() -> Unit)? = null

    /**
     * When true, either button closes the dialog right after its callback runs; when false, a
     * button tap leaves the dialog open.
     */
    private var autoDismiss = true

    private var rootView: View? = null
    private var contentView: View? = null
    private var tvTitle: TextView? = null
    private var tvMessage: TextView? = null
    private var btnPositive: Button? = null
    private var btnNegative: Button? = null
    /**
     * Margins read from the inflated layout in initView, so updateButtonMargins can restore them
     * when both buttons show again after one was hidden and its margins were zeroed.
     */
    private var negativeDefaultMarginStart = 0
    private var negativeDefaultMarginEnd = 0
    private var positiveDefaultMarginStart = 0
    private var positiveDefaultMarginEnd = 0

    init {
        // Not cancelable unless the caller says so; set here so create() and setDialogCancelable
        // can still change it.
        isCancelable = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_TITLE with theme 0 removes the Dialog's title bar and keeps the default theme;
        // the title is shown in the layout's own tv_title instead.
        setStyle(STYLE_NO_TITLE, 0)
        // On re-creation, the bundle written by onSaveInstanceState refills the texts and flags;
        // the fallback values false and true match the field initialisers.
        savedInstanceState?.let {
            title = it.getCharSequence(KEY_TITLE)
            message = it.getCharSequence(KEY_MESSAGE)
            positiveText = it.getCharSequence(KEY_POSITIVE_TEXT)
            negativeText = it.getCharSequence(KEY_NEGATIVE_TEXT)
            canceledOnTouchOutside = it.getBoolean(KEY_CANCELED_ON_TOUCH_OUTSIDE, false)
            autoDismiss = it.getBoolean(KEY_AUTO_DISMISS, true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence(KEY_TITLE, title)
        outState.putCharSequence(KEY_MESSAGE, message)
        outState.putCharSequence(KEY_POSITIVE_TEXT, positiveText)
        outState.putCharSequence(KEY_NEGATIVE_TEXT, negativeText)
        outState.putBoolean(KEY_CANCELED_ON_TOUCH_OUTSIDE, canceledOnTouchOutside)
        outState.putBoolean(KEY_AUTO_DISMISS, autoDismiss)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the returned view becomes the fragment's view; container
        // is passed only so the root's layout params are resolved.
        val view = inflater.inflate(
            R.layout.bamboo_common_alert_dialog,
            container,
            false
        )
        rootView = view
        contentView = view.findViewById(R.id.dialog_container)
        initView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Making the root clickable lets it receive every tap on the mask, which the listener
        // below turns into an optional dismiss.
        view.isClickable = true
        updateMaskBackground(view)
        rootView?.setOnClickListener {
            if (canceledOnTouchOutside) {
                dismissAllowingStateLoss()
            }
        }
        // The empty listener consumes taps on the panel so they never reach the root view's
        // listener and close the dialog.
        contentView?.setOnClickListener { /* 吃掉点击事件，避免穿透 */ }
    }

    override fun onStart() {
        super.onStart()
        // Turns off the Dialog's own outside-touch cancelling, so canceledOnTouchOutside, checked
        // in the rootView listener, is the only rule for taps on the mask.
        dialog?.setCanceledOnTouchOutside(false)
        // onStart runs on every start of the fragment, so these window settings are applied again
        // each time.
        initWindow()
    }

    private fun initWindow() {
        dialog?.window?.apply {
            // MATCH_PARENT in both directions makes the window span the screen, so the mask view
            // inside it does too.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // 保持窗口实际透明，背景效果由视图层级负责
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // 去除默认系统遮罩，完全由自定义层控制
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0f)

            // Clearing the decor view's padding and adding FLAG_LAYOUT_NO_LIMITS let the content
            // extend under the system bars instead of stopping at the insets.
            decorView.setPadding(0, 0, 0, 0)
            addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

            // layoutInDisplayCutoutMode exists from API 28; SHORT_EDGES lets the window draw into
            // cutout areas on the short edges.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                attributes = attributes.apply {
                    layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }

            statusBarColor = Color.TRANSPARENT
            navigationBarColor = Color.TRANSPARENT

            // Lays content out behind the status and navigation bars and hides both;
            // IMMERSIVE_STICKY shows them only briefly after a swipe from the edge.
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

            applyBackgroundBlur(this)
        }
    }

    private fun applyBackgroundBlur(window: Window) {
        if (isBlurAvailable()) {
            // The radius is 20 dp converted to pixels; for example, at density 2.75 this gives
            // 55.0, which becomes 55 px.
            val radiusPx = (20f * resources.displayMetrics.density).toInt()
            window.setBackgroundBlurRadius(radiusPx)
        }
    }

    private fun updateMaskBackground(view: View) {
        val maskRes = if (isBlurAvailable()) {
            R.color.c_black_rate70
        } else {
            R.color.c_black_rate70
        }
        view.setBackgroundResource(maskRes)
    }

    /**
     * Window.setBackgroundBlurRadius was added in API 31 (S), so applyBackgroundBlur only calls it
     * when this check passes.
     */
    private fun isBlurAvailable(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    }

    /**
     * 绑定视图，记录按钮默认 margin 并设置点击事件
     */
    private fun initView(view: View) {
        // Every later use of these views is null-safe, so a layout without one of these ids just
        // skips that part.
        tvTitle = view.findViewById(R.id.tv_title)
        tvMessage = view.findViewById(R.id.tv_message)
        btnNegative = view.findViewById(R.id.btn_negative)
        btnPositive = view.findViewById(R.id.btn_positive)
        // The safe casts leave the default margins at 0 when a button's params are not
        // MarginLayoutParams.
        val negativeParams = btnNegative?.layoutParams as? ViewGroup.MarginLayoutParams
        val positiveParams = btnPositive?.layoutParams as? ViewGroup.MarginLayoutParams
        if (negativeParams != null) {
            negativeDefaultMarginStart = negativeParams.marginStart
            negativeDefaultMarginEnd = negativeParams.marginEnd
        }
        if (positiveParams != null) {
            positiveDefaultMarginStart = positiveParams.marginStart
            positiveDefaultMarginEnd = positiveParams.marginEnd
        }
        // Applies values stored by setters that ran before the view existed; from this point on,
        // the same setters redraw directly.
        refreshView()
        // The listeners are bound once and read the callbacks and autoDismiss at tap time, so
        // later setter calls take effect without rebinding.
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
        // TextUtils.isEmpty treats null and "" alike, so either one hides the button; for example,
        // setPositiveButton("", cb) leaves the positive button gone.
        val shouldShowPositive = !TextUtils.isEmpty(positiveText)
        val shouldShowNegative = !TextUtils.isEmpty(negativeText)
        if (tvTitle != null) {
            if (TextUtils.isEmpty(title)) {
                tvTitle?.visibility = View.GONE
            } else {
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = title
            }
        }
        // The message view is never hidden; a null message is shown as empty text.
        tvMessage?.text = message ?: ""

        if (btnNegative != null) {
            if (!shouldShowNegative) {
                btnNegative?.visibility = View.GONE
            } else {
                btnNegative?.visibility = View.VISIBLE
                btnNegative?.text = negativeText
            }
        }
        if (btnPositive != null) {
            if (!shouldShowPositive) {
                btnPositive?.visibility = View.GONE
            } else {
                btnPositive?.visibility = View.VISIBLE
                btnPositive?.text = positiveText
            }
        }
        // Backgrounds depend on which buttons are visible: with both, the negative button gets the
        // left shape and the positive button the right; a lone button of either kind gets
        // btn_dialog_lm_left.
        if (shouldShowNegative && shouldShowPositive) {
            btnNegative?.setBackgroundResource(R.drawable.btn_dialog_lm_left)
            btnPositive?.setBackgroundResource(R.drawable.btn_dialog_lm_right)
        } else if (shouldShowNegative && !shouldShowPositive) {
            btnNegative?.setBackgroundResource(R.drawable.btn_dialog_lm_left)
        } else if (!shouldShowNegative && shouldShowPositive) {
            btnPositive?.setBackgroundResource(R.drawable.btn_dialog_lm_left)
        }
        // Runs after the visibility changes, so the margins match the set of buttons now visible.
        updateButtonMargins(shouldShowNegative, shouldShowPositive)
    }

    /**
     * 根据按钮显隐状态调整 margin，保持与原有布局一致
     */
    private fun updateButtonMargins(shouldShowNegative: Boolean, shouldShowPositive: Boolean) {
        // With both buttons visible, the recorded margins are restored; a lone visible button has
        // its start and end margins set to 0; with none visible, the params are left as they are.
        // Assigning layoutParams back makes the view lay itself out again.
        val negativeParams = btnNegative?.layoutParams as? ViewGroup.MarginLayoutParams
        val positiveParams = btnPositive?.layoutParams as? ViewGroup.MarginLayoutParams
        when {
            shouldShowNegative && shouldShowPositive -> {
                negativeParams?.apply {
                    marginStart = negativeDefaultMarginStart
                    marginEnd = negativeDefaultMarginEnd
                    btnNegative?.layoutParams = this
                }
                positiveParams?.apply {
                    marginStart = positiveDefaultMarginStart
                    marginEnd = positiveDefaultMarginEnd
                    btnPositive?.layoutParams = this
                }
            }

            shouldShowNegative && !shouldShowPositive -> {
                negativeParams?.apply {
                    marginStart = 0
                    marginEnd = 0
                    btnNegative?.layoutParams = this
                }
            }

            !shouldShowNegative && shouldShowPositive -> {
                positiveParams?.apply {
                    marginStart = 0
                    marginEnd = 0
                    btnPositive?.layoutParams = this
                }
            }
        }
    }

    /**
     * Before onCreateView the view fields are null, so refreshView changes nothing and the value
     * is only stored for initView.
     */
    fun setTitle(text: CharSequence?): FullScreenAlertDialogFragment {
        title = text
        refreshView()
        return this
    }

    fun setMessage(text: CharSequence?): FullScreenAlertDialogFragment {
        message = text
        refreshView()
        return this
    }

    fun setPositiveButton(
        text: CharSequence?,
        onClick: (() -> Unit)? = null
    ): FullScreenAlertDialogFragment {
        positiveText = text
        onPositiveClick = onClick
        refreshView()
        return this
    }

    fun setNegativeButton(
        text: CharSequence?,
        onClick: (() -> Unit)? = null
    ): FullScreenAlertDialogFragment {
        negativeText = text
        onNegativeClick = onClick
        refreshView()
        return this
    }

    /**
     * Read only when a button is tapped, so no refresh is needed.
     */
    fun setAutoDismiss(autoDismiss: Boolean): FullScreenAlertDialogFragment {
        this.autoDismiss = autoDismiss
        return this
    }

    fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean): FullScreenAlertDialogFragment {
        this.canceledOnTouchOutside = canceledOnTouchOutside
        return this
    }

    /**
     * isCancelable governs the Dialog's own cancelling, such as the back button; taps on the mask
     * are governed separately by setCanceledOnTouchOutside.
     */
    fun setDialogCancelable(cancelable: Boolean): FullScreenAlertDialogFragment {
        isCancelable = cancelable
        return this
    }

    companion object {

        /**
         * Bundle keys shared by onSaveInstanceState and onCreate; renaming one loses values saved
         * under the old name.
         */
        private const val KEY_TITLE = "full_screen_alert_title"
        private const val KEY_MESSAGE = "full_screen_alert_message"
        private const val KEY_POSITIVE_TEXT = "full_screen_alert_positive_text"
        private const val KEY_NEGATIVE_TEXT = "full_screen_alert_negative_text"
        private const val KEY_CANCELED_ON_TOUCH_OUTSIDE = "full_screen_alert_canceled_on_touch_outside"
        private const val KEY_AUTO_DISMISS = "full_screen_alert_auto_dismiss"

        fun create(
            message: CharSequence? = null,
            positiveText: CharSequence? = null,
            onPositive: (() -> Unit)? = null,
            negativeText: CharSequence? = null,
            onNegative: (() -> Unit)? = null,
            title: CharSequence? = null,
            cancelable: Boolean = false,
            canceledOnTouchOutside: Boolean = false
        ): FullScreenAlertDialogFragment {
            // An empty title or message is skipped, so the stored value stays null.
            return FullScreenAlertDialogFragment().apply {
                setDialogCancelable(cancelable)
                setCanceledOnTouchOutside(canceledOnTouchOutside)
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title)
                }
                if (!TextUtils.isEmpty(message)) {
                    setMessage(message)
                }
                // A button is set when it has a label or a callback. If it has a callback but no
                // label, refreshView keeps it hidden; for example, create(onPositive = cb) stores
                // cb but hides the positive button.
                if (!TextUtils.isEmpty(positiveText) || onPositive != null) {
                    setPositiveButton(positiveText, onPositive)
                }
                if (!TextUtils.isEmpty(negativeText) || onNegative != null) {
                    setNegativeButton(negativeText, onNegative)
                }
            }
        }
    }
}
