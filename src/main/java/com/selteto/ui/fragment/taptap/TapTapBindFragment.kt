/*
 * Hosts a two-step binding page: a form collects a phone number and a verification code, and once
 * the listener reports a successful bind it swaps to a confirm panel that shows masked names and
 * sends the final confirmation. Each network step goes through an OnTapTapBindListener, taken from
 * mListener or from FragmentUIManager by the session id in the arguments. Each result is posted
 * back to the UI thread and dropped if the fragment is no longer added. Both submit actions check
 * input first, then require consent, either from the checkbox or from a reflected confirmation
 * window. Form text, consent and panel flags survive recreation through the saved Bundle, and a
 * Timer drives the resend countdown until the view is destroyed.
 */
package com.selteto.ui.fragment.taptap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.selteto.common.helper.StringHelper
import com.selteto.common.helper.ToastUtils
import com.selteto.common.style.ClickableText
import com.selteto.common.util.SystemViewUtil
import com.selteto.common.util.log.SDKLog
import com.selteto.ui.R
import com.selteto.ui.compose.AgreementUrlHelper
import com.selteto.ui.fragment.base.BambooBaseFragment
import com.selteto.ui.manager.FragmentUIManager

import java.lang.reflect.Proxy
import java.util.Timer
import java.util.TimerTask

/**
 * TapTap绑定页。
 *
 * 填写手机号与验证码后发起绑定，成功后展示待绑定确认页。
 * 提交前会校验输入，未勾选协议时弹出用户协议确认弹窗，同意后再发起绑定请求。
 */
class TapTapBindFragment : BambooBaseFragment(), View.OnClickListener {

    private val tagName = "TapTapBindFragment"
    /**
     * Seconds the resend button stays disabled after a successful send; the first countdown tick
     * shows this value.
     */
    private val DEFAULT_RESEND_TIME = 60

    /**
     * Guards notifyBindOpenFailed so the listener hears about a failed open at most once per
     * fragment instance.
     */
    private var hasNotifiedOpenFailed = false
    private var rootView: View? = null
    private var codeTextView: ClickableText? = null
    private var timer: Timer? = null
    private var countdownTimerTask: TimerTask? = null
    /**
     * Read and decremented only inside UI-thread posts from the timer task, and reset to
     * DEFAULT_RESEND_TIME on restart or when the countdown finishes.
     */
    private var resendTime = DEFAULT_RESEND_TIME
    private var phoneNumEditText: EditText? = null
    private var verifyCodeEditText: EditText? = null
    private var checkedView: View? = null
    private var agreementTextView: TextView? = null
    private var formLayout: View? = null
    private var actionLayout: View? = null
    private var confirmLayout: View? = null
    private var bindConfirmNoticeTextView: TextView? = null
    private var tapTapNameTextView: TextView? = null
    private var zhuziPhoneTextView: TextView? = null
    /**
     * Mirrors the agreement checkbox; the check mark view is visible only while this is true.
     */
    private var isAgreementChecked = false
    /**
     * Chooses the panel in updateContentState: false shows the input form and action row, true
     * shows the confirm panel.
     */
    private var isBindConfirmVisible = false

    /**
     * Takes precedence over the registry; getCallback falls back to FragmentUIManager only when
     * this is null.
     */
    var mListener: OnTapTapBindListener? = null

    /**
     * Each onResult may be invoked on any thread, because the fragment re-posts every result to
     * the UI thread before touching views.
     */
    interface OnTapTapBindListener {
        fun onSendCode(phoneNum: String, onResult: (Boolean) -> Unit)
        fun onBind(phoneNum: String, verifyCode: String, onResult: (Boolean) -> Unit)
        fun onConfirmBind(phoneNum: String, verifyCode: String, onResult: (Boolean) -> Unit)
        fun onCancel()
        /**
         * By default an open failure is reported as a cancel, so implementers that don't override
         * it still get an ending callback.
         */
        fun onOpenFailed(reason: String) {
            onCancel()
        }
    }

    /**
     * Inflates the page, wires click handlers and watchers, restores state, then runs the update
     * methods so the views reflect the restored flags.
     */
    override fun onChildCreate(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        SDKLog.i(
            tagName,
            "onChildCreate: savedInstanceState=${savedInstanceState != null}, arguments=${arguments != null}"
        )
        val view = inflater.inflate(R.layout.fragment_taptap_bind, container, false)
        rootView = view
        // A clickable root consumes touches, so taps on empty areas do not reach views beneath the
        // overlay.
        view.isClickable = true

        phoneNumEditText = view.findViewById(R.id.game_sdk_phone_reg_phone_num)
        verifyCodeEditText = view.findViewById(R.id.game_sdk_phone_reg_verification)
        codeTextView = view.findViewById(R.id.game_sdk_phone_code_get)
        checkedView = view.findViewById(R.id.iv_checked)
        agreementTextView = view.findViewById(R.id.tv_agreement)
        formLayout = view.findViewById(R.id.layout_bind_form)
        actionLayout = view.findViewById(R.id.layout_bind_action)
        confirmLayout = view.findViewById(R.id.layout_bind_confirm)
        bindConfirmNoticeTextView = view.findViewById(R.id.tv_bind_confirm_notice)
        tapTapNameTextView = view.findViewById(R.id.tv_bind_confirm_taptap_name)
        zhuziPhoneTextView = view.findViewById(R.id.tv_bind_confirm_phone)

        view.findViewById<View>(R.id.iv_close).setOnClickListener { closeBindFlow() }
        view.findViewById<View>(R.id.tv_enter).setOnClickListener { submitBind() }
        view.findViewById<View>(R.id.tv_bind_confirm_cancel).setOnClickListener { closeBindFlow() }
        view.findViewById<View>(R.id.tv_bind_confirm_submit).setOnClickListener { confirmBind() }
        view.findViewById<View>(R.id.fl_checked).setOnClickListener {
            isAgreementChecked = !isAgreementChecked
            updateCheckedView()
        }
        view.findViewById<TextView>(R.id.tvTilte).setOnClickListener(this)
        codeTextView?.setOnClickListener(this)

        // Must run after the EditText fields are assigned, since initInputTypeface returns early
        // if either is null.
        initInputTypeface(view)

        // One watcher instance serves both fields and recolors the code button whenever either
        // text changes.
        val textWatcher = CodeButtonColorWatcher()
        phoneNumEditText?.addTextChangedListener(textWatcher)
        verifyCodeEditText?.addTextChangedListener(textWatcher)

        // Saved state wins over arguments, so callers can prefill the phone, code and flags
        // through arguments on first open. Setting the text fires the watchers added above, so
        // font and button color already follow the restored text.
        val restoreState = savedInstanceState ?: arguments
        if (restoreState != null) {
            phoneNumEditText?.setText(restoreState.getString(KEY_PHONE_NUM) ?: "")
            verifyCodeEditText?.setText(restoreState.getString(KEY_VERIFY_CODE) ?: "")
            isAgreementChecked = restoreState.getBoolean(KEY_AGREEMENT_CHECKED, false)
            isBindConfirmVisible = restoreState.getBoolean(KEY_BIND_CONFIRM_VISIBLE, false)
        }

        // Runs after the restore so the check mark, button color and visible panel match the
        // restored flags; updateContentState also refills the confirm labels when that panel was
        // visible.
        updateCheckedView()
        updateCodeButtonColor()
        initAgreementTextView()
        updateBindConfirmNotice()
        updateContentState()

        SDKLog.i(tagName, "onChildCreate: view initialized successfully")
        return view
    }

    override fun onResume() {
        super.onResume()
        SDKLog.i(tagName, "onResume")
        hideSystemUiForOverlay()
        // Posted so it runs after layout, when the parent's width and height are known for
        // computing the enlarged size.
        rootView?.post { expandMaskToParentPadding(rootView) }
        // Refreshes the check mark in case isAgreementChecked was changed by the consent window's
        // callback.
        updateCheckedView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys match those read in onChildCreate; an empty string is stored when a field reference
        // is gone.
        outState.putString(KEY_PHONE_NUM, phoneNumEditText?.text?.toString() ?: "")
        outState.putString(KEY_VERIFY_CODE, verifyCodeEditText?.text?.toString() ?: "")
        outState.putBoolean(KEY_AGREEMENT_CHECKED, isAgreementChecked)
        outState.putBoolean(KEY_BIND_CONFIRM_VISIBLE, isBindConfirmVisible)
    }

    override fun onDestroyView() {
        SDKLog.i(tagName, "onDestroyView")
        // Stopped before the references below are cleared; any tick already posted still finds
        // codeTextView null and returns.
        stopCountdown()
        rootView = null
        codeTextView = null
        phoneNumEditText = null
        verifyCodeEditText = null
        checkedView = null
        agreementTextView = null
        formLayout = null
        actionLayout = null
        confirmLayout = null
        bindConfirmNoticeTextView = null
        tapTapNameTextView = null
        zhuziPhoneTextView = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Drops the registry listener only on a final destroy; a configuration change keeps it.
        clearTapTapBindListenerIfNeeded()
        super.onDestroy()
    }

    /**
     * Registered on both the title view and the code button; only the code button's id leads to an
     * action.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.game_sdk_phone_code_get) {
            sendCode()
        }
    }

    /**
     * Extends the base hook so a failed window open also tells the listener and closes the page.
     */
    override fun onWindowOpenFailed(stage: String, throwable: Throwable?) {
        super.onWindowOpenFailed(stage, throwable)
        notifyBindOpenFailed(stage, throwable)
    }

    /**
     * Once the confirm panel is up, the enter button acts as confirm. Otherwise it validates,
     * secures consent and asks the listener to bind, switching panels only on success; with no
     * listener nothing is sent.
     */
    private fun submitBind() {
        if (isBindConfirmVisible) {
            confirmBind()
            return
        }
        runActionWithInputCheck("submitBind") {
            val phoneNum = phoneNumEditText?.text?.toString() ?: ""
            val verifyCode = verifyCodeEditText?.text?.toString() ?: ""
            SDKLog.i(tagName, "submitBind: callback onBind phoneNum=${maskPhoneForLog(phoneNum)}, verifyCodeLength=${verifyCode.length}")
            // phoneNum is captured before the request, so the confirm panel shows the number that
            // was submitted.
            getCallback()?.onBind(phoneNum, verifyCode) { isSuccess ->
                activity?.runOnUiThread {
                    // The result can arrive after the fragment is detached, when its views must no
                    // longer be updated.
                    if (!isAdded) return@runOnUiThread
                    if (isSuccess) {
                        showBindConfirm(phoneNum)
                    }
                }
            }
        }
    }

    private fun sendCode() {
        val phoneNum = phoneNumEditText?.text?.toString() ?: ""
        SDKLog.i(tagName, "sendCode: phoneNum=${maskPhoneForLog(phoneNum)}")
        // Checked here as well as in checkInput because sending a code needs only the phone
        // number.
        if (!StringHelper.isPhoneNumber(phoneNum)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号")
            return
        }

        // Moves the cursor to the code field, ready for the incoming code.
        phoneNumEditText?.clearFocus()
        verifyCodeEditText?.requestFocus()
        // Disabled before the request so repeated taps cannot send again while waiting for the
        // result.
        setCodeButtonEnabled(false)

        val callback = getCallback()
        // With no listener no callback would ever re-enable the button, so it is restored and
        // recolored at once.
        if (callback == null) {
            setCodeButtonEnabled(true)
            updateCodeButtonColor()
            ToastUtils.showToast(mContext, "验证码功能暂不可用，请稍后重试")
            return
        }

        callback.onSendCode(phoneNum) { sendSuccess ->
            SDKLog.i(tagName, "sendCode callback: isSuccess=$sendSuccess")
            activity?.runOnUiThread {
                // codeTextView is null after onDestroyView, so no countdown is started for a
                // destroyed view.
                if (!isAdded || codeTextView == null) return@runOnUiThread
                // On success the countdown keeps the button disabled; on failure it is re-enabled
                // immediately.
                if (sendSuccess) {
                    startCountdown()
                } else {
                    setCodeButtonEnabled(true)
                    updateCodeButtonColor()
                }
            }
        }
    }

    /**
     * On success it clears the registry entry and closes the page; on failure it stays on the
     * confirm panel so the user can retry.
     */
    private fun confirmBind() {
        runActionWithInputCheck("confirmBind") {
            val phoneNum = phoneNumEditText?.text?.toString() ?: ""
            val verifyCode = verifyCodeEditText?.text?.toString() ?: ""
            SDKLog.i(tagName, "confirmBind: phoneNum=${maskPhoneForLog(phoneNum)}, verifyCodeLength=${verifyCode.length}")
            getCallback()?.onConfirmBind(phoneNum, verifyCode) { isSuccess ->
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    if (isSuccess) {
                        closeBindPageOnSuccess()
                    }
                }
            }
        }
    }

    /**
     * 提交绑定与确认绑定前先校验输入，再确认已同意用户协议。
     */
    private fun runActionWithInputCheck(actionName: String, action: () -> Unit) {
        SDKLog.i(tagName, "$actionName: agreementChecked=$isAgreementChecked")
        // Bad input stops here, before the consent step, so the agreement window never opens for
        // invalid input.
        if (!checkInput()) {
            return
        }
        ensureAgreementAccepted(action)
    }

    /**
     * Runs the action at once when consent is ticked. Otherwise it opens the host's agreement
     * window, which runs the action later on confirm, and shows a toast only when that window
     * cannot be shown.
     */
    private fun ensureAgreementAccepted(onAccepted: () -> Unit) {
        if (isAgreementChecked) {
            onAccepted()
            return
        }

        if (showAgreementConfirmDialog(onAccepted)) {
            return
        }

        ToastUtils.showToast(mContext, "请先阅读并同意用户协议和隐私政策")
    }

    /**
     * Gets a window manager through reflection from a singleton's get and getGameWindowManager
     * methods and passes it a dynamic proxy of the confirm-listener interface. Returns true once
     * the window call succeeds; returns false without an activity or when any reflective step
     * throws, and the caller then shows a toast.
     */
    private fun showAgreementConfirmDialog(onAccepted: () -> Unit): Boolean {
        val hostActivity = activity ?: return false
        return try {
            val gameSdkImplClass = Class.forName("com.zhuzi.gamesdk.GameSDKImpl")
            val confirmListenerClass = Class.forName("com.zhuzi.gamesdk.ui.ConfirmClickListener")
            val implInstance = gameSdkImplClass.getMethod("get").invoke(null)
            val gameWindowManager = gameSdkImplClass.getMethod("getGameWindowManager").invoke(implInstance)
            val listener = Proxy.newProxyInstance(
                confirmListenerClass.classLoader,
                arrayOf(confirmListenerClass)
            ) { _, method, _ ->
                if (method.name == "onConfirm") {
                    // Posted to the UI thread, which the view update needs whichever thread the
                    // window calls back on, and skipped if the fragment has been detached.
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        // Confirming in the window also ticks the checkbox, so a later submit runs
                        // without asking again.
                        isAgreementChecked = true
                        updateCheckedView()
                        onAccepted()
                    }
                }
                null
            }
            gameWindowManager.javaClass.getMethod(
                "showAgreementConfirmWindow",
                Activity::class.java,
                confirmListenerClass
            ).invoke(gameWindowManager, hostActivity, listener)
            true
        } catch (throwable: Throwable) {
            SDKLog.w(tagName, "showAgreementConfirmDialog failed", throwable)
            false
        }
    }

    /**
     * Splits the notice at its first newline: characters before it get the primary color and those
     * after it the notice color. The newline itself gets no span, and text without a newline is
     * set plain.
     */
    private fun updateBindConfirmNotice() {
        val noticeText = BIND_CONFIRM_NOTICE_TEXT
        val separatorIndex = noticeText.indexOf('\n')
        if (separatorIndex < 0) {
            bindConfirmNoticeTextView?.text = noticeText
            return
        }

        val primaryColor = ContextCompat.getColor(requireContext(), R.color.c_black_000000)
        val noticeColor = ContextCompat.getColor(requireContext(), R.color.c_brown_d28c56)
        bindConfirmNoticeTextView?.apply {
            val spannableText = SpannableStringBuilder(noticeText)
            spannableText.setSpan(
                ForegroundColorSpan(primaryColor),
                0,
                separatorIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableText.setSpan(
                ForegroundColorSpan(noticeColor),
                separatorIndex + 1,
                noticeText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text = spannableText
        }
    }

    /**
     * Builds the consent line from plain text plus two clickable link spans; LinkMovementMethod is
     * what routes taps to those spans.
     */
    private fun initAgreementTextView() {
        val textView = agreementTextView ?: return
        val grayColor = ContextCompat.getColor(requireContext(), R.color.c_gray_999999)
        val linkColor = ContextCompat.getColor(requireContext(), R.color.c_green_d1f69c)
        val spannable = SpannableStringBuilder("已同意")
        spannable.append(buildAgreementSpan("《用户协议》", linkColor) { openUserAgreement() })
        spannable.append("和")
        spannable.append(buildAgreementSpan("《隐私政策》", linkColor) { openPrivacyAgreement() })

        textView.setTextColor(grayColor)
        // A transparent highlight hides the background LinkMovementMethod would otherwise draw
        // behind a tapped link.
        textView.highlightColor = Color.TRANSPARENT
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.text = spannable
    }

    /**
     * Both spans cover the whole text. updateDrawState removes the underline and restores
     * linkColor, replacing the default link styling ClickableSpan would apply.
     */
    private fun buildAgreementSpan(text: String, linkColor: Int, action: () -> Unit): SpannableStringBuilder {
        val spannable = SpannableStringBuilder(text)
        spannable.setSpan(
            ForegroundColorSpan(linkColor),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    action()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = linkColor
                }
            },
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Prefers the host's in-app agreement window, called by method name through showSdkAgreement,
     * and opens the URL externally only when that call fails.
     */
    private fun openUserAgreement() {
        if (showSdkAgreement("showLoginUserAgreement")) {
            return
        }
        openAgreementUrl(AgreementUrlHelper.getUserAgreementUrl())
    }

    private fun openPrivacyAgreement() {
        if (showSdkAgreement("showLoginPrivacy")) {
            return
        }
        openAgreementUrl(AgreementUrlHelper.getPrivacyAgreement())
    }

    /**
     * Reaches the same window manager as the consent dialog and calls the named method with a
     * Context and true. Any reflective failure, including a missing method, returns false instead
     * of throwing.
     */
    private fun showSdkAgreement(methodName: String): Boolean {
        return try {
            val gameSdkImplClass = Class.forName("com.zhuzi.gamesdk.GameSDKImpl")
            val implInstance = gameSdkImplClass.getMethod("get").invoke(null)
            val gameWindowManager = gameSdkImplClass.getMethod("getGameWindowManager").invoke(implInstance)
            gameWindowManager.javaClass.getMethod(methodName, Context::class.java, java.lang.Boolean.TYPE)
                .invoke(gameWindowManager, requireContext(), true)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * If starting the viewer throws, for example when no app handles the URL, a toast is shown
     * instead.
     */
    private fun openAgreementUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            ToastUtils.showToast(mContext, "无法打开协议页面")
        }
    }

    /**
     * Clears any earlier timer, then ticks every 1000 ms starting at once on the Timer's
     * background thread; each tick is posted to the UI thread. Trace: the first tick shows "60S"
     * and sets 59, the tick showing "1S" sets 0, and the next one, about 60 s in, restores the
     * label, re-enables the button and stops the timer.
     */
    private fun startCountdown() {
        stopCountdown()
        resendTime = DEFAULT_RESEND_TIME
        timer = Timer()
        val task = object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    if (!isAdded) return@runOnUiThread
                    // Ticks after onDestroyView find no view and return; only stopCountdown ends
                    // the timer itself.
                    val textView = codeTextView ?: return@runOnUiThread
                    if (resendTime <= 0) {
                        textView.text = "重新获取"
                        setCodeButtonEnabled(true)
                        resendTime = DEFAULT_RESEND_TIME
                        updateCodeButtonColor()
                        stopCountdown()
                    } else {
                        textView.text = "${resendTime}S"
                        // Forced gray on every tick, overriding the color updateCodeButtonColor
                        // would pick while counting.
                        textView.setTextColor(ContextCompat.getColor(mContext, R.color.c_gray_646e70))
                        setCodeButtonEnabled(false)
                        resendTime--
                    }
                }
            }
        }
        countdownTimerTask = task

        // If scheduling throws, the timer is torn down and the button re-enabled, so it does not
        // stay disabled.
        try {
            timer?.schedule(task, 0, 1000)
        } catch (e: Throwable) {
            stopCountdown()
            setCodeButtonEnabled(true)
            updateCodeButtonColor()
        }
    }

    /**
     * Both references are nulled, so a second call finds nothing to cancel.
     */
    private fun stopCountdown() {
        countdownTimerTask?.cancel()
        countdownTimerTask = null
        timer?.cancel()
        timer = null
    }

    private fun updateCheckedView() {
        checkedView?.visibility = if (isAgreementChecked) View.VISIBLE else View.GONE
    }

    /**
     * Green only when the phone passes StringHelper.isPhoneNumber and the button is enabled, gray
     * otherwise; a button with no text also gets the default label.
     */
    private fun updateCodeButtonColor() {
        val textView = codeTextView ?: return
        val phoneNum = phoneNumEditText?.text?.toString() ?: ""
        val colorRes = if (StringHelper.isPhoneNumber(phoneNum) && textView.isEnabled) {
            R.color.c_green_d1f69c
        } else {
            R.color.c_gray_646e70
        }
        textView.setTextColor(ContextCompat.getColor(mContext, colorRes))
        if (textView.text.isNullOrEmpty()) {
            textView.text = "获取"
        }
    }

    /**
     * Clickable and focusable follow the enabled state, so a disabled button also ignores taps.
     */
    private fun setCodeButtonEnabled(enabled: Boolean) {
        codeTextView?.apply {
            isEnabled = enabled
            isClickable = enabled
            isFocusable = enabled
        }
    }

    /**
     * The phone must pass isPhoneNumber, and the code must be 4 to 8 characters with no digit
     * check: "1234" passes, "123" and "123456789" fail. The first failing field shows its toast
     * and stops the check.
     */
    private fun checkInput(): Boolean {
        val phoneNum = phoneNumEditText?.text?.toString() ?: ""
        if (TextUtils.isEmpty(phoneNum) || !StringHelper.isPhoneNumber(phoneNum)) {
            ToastUtils.showToast(mContext, "请输入正确的手机号")
            return false
        }

        val verifyCode = verifyCodeEditText?.text?.toString() ?: ""
        if (TextUtils.isEmpty(verifyCode) || verifyCode.length < 4 || verifyCode.length > 8) {
            ToastUtils.showToast(mContext, "请输入正确的验证码")
            return false
        }
        return true
    }

    private fun getCallback(): OnTapTapBindListener? {
        // The registry is queried on each call while mListener is null, so a listener registered
        // after the page opened is still found.
        val callback = mListener ?: FragmentUIManager.getTapTapBindListener(getBindSessionId())
        SDKLog.i(tagName, "getCallback: callback=${callback != null}")
        return callback
    }

    /**
     * The labels set here are set again by updateContentState, which reads the phone field rather
     * than the submitted number.
     */
    private fun showBindConfirm(phoneNum: String) {
        isBindConfirmVisible = true
        tapTapNameTextView?.text = resolveTapTapName()
        zhuziPhoneTextView?.text = maskPhoneNumber(phoneNum)
        updateContentState()
    }

    private fun updateContentState() {
        // Form and action rows always take the opposite visibility of the confirm panel.
        formLayout?.visibility = if (isBindConfirmVisible) View.GONE else View.VISIBLE
        actionLayout?.visibility = if (isBindConfirmVisible) View.GONE else View.VISIBLE
        confirmLayout?.visibility = if (isBindConfirmVisible) View.VISIBLE else View.GONE
        // Refills the labels from the arguments and the phone field, which restores them after
        // recreation, when showBindConfirm is not called.
        if (isBindConfirmVisible) {
            tapTapNameTextView?.text = resolveTapTapName()
            zhuziPhoneTextView?.text = maskPhoneNumber(phoneNumEditText?.text?.toString() ?: "")
        }
    }

    /**
     * On API 30+ it hides both system bars with swipe-to-reveal, below that it uses the deprecated
     * flag set, and on API 28+ it lets content extend into short-edge display cutouts.
     */
    private fun hideSystemUiForOverlay() {
        val hostWindow = activity?.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            hostWindow.setDecorFitsSystemWindows(false)
            hostWindow.insetsController?.apply {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            hostWindow.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val windowAttributes = hostWindow.attributes
            windowAttributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The attributes object is assigned back so the window applies the new cutout mode.
            hostWindow.attributes = windowAttributes
        }
    }

    /**
     * Grows the root view over the parent's padding so the overlay covers the whole parent.
     * Example: a 1000x600 parent with 20 padding on each side gives a 1040x640 view at left and
     * top margins of -20. It does nothing when all padding is zero or the layout params have no
     * margins.
     */
    private fun expandMaskToParentPadding(maskView: View?) {
        val target = maskView ?: return
        val parent = target.parent as? ViewGroup ?: return

        val leftPadding = parent.paddingLeft
        val topPadding = parent.paddingTop
        val rightPadding = parent.paddingRight
        val bottomPadding = parent.paddingBottom
        if (leftPadding == 0 && topPadding == 0 && rightPadding == 0 && bottomPadding == 0) {
            return
        }

        val params = target.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.width = parent.width + leftPadding + rightPadding
        params.height = parent.height + topPadding + bottomPadding
        params.leftMargin = -leftPadding
        params.topMargin = -topPadding
        target.layoutParams = params
    }

    private fun closeBindFlow() {
        // Cancel is sent before the registry entry is cleared, because getCallback may need that
        // entry to find the listener.
        getCallback()?.onCancel()
        FragmentUIManager.clearTapTapBindListener(getBindSessionId())
        closeFragment()
    }

    /**
     * The flag makes this run once however many stages are reported. A throwing listener is logged
     * and does not stop the cleanup or the close.
     */
    private fun notifyBindOpenFailed(stage: String, throwable: Throwable?) {
        if (hasNotifiedOpenFailed) {
            return
        }
        hasNotifiedOpenFailed = true
        SDKLog.e(tagName, "notifyBindOpenFailed: stage=$stage", throwable)
        try {
            getCallback()?.onOpenFailed(MSG_BIND_PAGE_OPEN_FAILED)
        } catch (callbackError: Throwable) {
            SDKLog.e(tagName, "notifyBindOpenFailed: onOpenFailed failed", callbackError)
        }
        FragmentUIManager.clearTapTapBindListener(getBindSessionId())
        closeBindPageAfterOpenFailed()
    }

    private fun closeBindPageOnSuccess() {
        FragmentUIManager.clearTapTapBindListener(getBindSessionId())
        closeFragment()
    }

    /**
     * Posted to the main looper so the close runs after the current failure handling returns; a
     * failure to close is logged instead of thrown.
     */
    private fun closeBindPageAfterOpenFailed() {
        Handler(Looper.getMainLooper()).post {
            try {
                closeFragment()
            } catch (closeError: Throwable) {
                SDKLog.e(tagName, "closeBindPageAfterOpenFailed: close fragment failed", closeError)
            }
        }
    }

    /**
     * During a configuration change the entry is kept so the recreated fragment with the same
     * session id finds its listener. It is cleared only when the fragment is being removed or the
     * activity is finishing; any other destroy leaves it.
     */
    private fun clearTapTapBindListenerIfNeeded() {
        val activity = activity
        val isConfigurationChanging = activity?.isChangingConfigurations == true
        if (isConfigurationChanging) {
            SDKLog.i(tagName, "clearTapTapBindListenerIfNeeded: keep listener for configuration change")
            return
        }
        val shouldClearListener = isRemoving || activity?.isFinishing == true
        if (shouldClearListener) {
            SDKLog.i(tagName, "clearTapTapBindListenerIfNeeded: clear listener on final destroy")
            FragmentUIManager.clearTapTapBindListener(getBindSessionId())
        }
    }

    private fun getBindSessionId(): String? {
        // Null when there are no arguments or the key is absent.
        return arguments?.getString(ARG_BIND_SESSION_ID)
    }

    private fun resolveTapTapName(): String {
        // A missing or blank name becomes a generic label; any other name is trimmed and masked.
        val taptapName = arguments?.getString(ARG_TAPTAP_NAME).orEmpty().trim()
        return if (taptapName.isEmpty()) "TapTap账号" else maskName(taptapName)
    }

    /**
     * Keeps the first and last characters: "a" stays "a", "ab" becomes "a*", "abcd" becomes
     * "a**d". Length counts UTF-16 units.
     */
    private fun maskName(name: String): String {
        if (name.length <= 1) {
            return name
        }
        if (name.length == 2) {
            return "${name.first()}*"
        }
        val builder = StringBuilder()
        builder.append(name.first())
        repeat(name.length - 2) {
            builder.append('*')
        }
        builder.append(name.last())
        return builder.toString()
    }

    /**
     * Keeps the first three and last two characters: "13812345678" becomes "138******78", six
     * stars. Five characters or fewer are returned unmasked.
     */
    private fun maskPhoneNumber(phoneNum: String): String {
        if (phoneNum.length > 5) {
            return phoneNum.substring(0, 3) + "*".repeat(phoneNum.length - 5) + phoneNum.substring(phoneNum.length - 2)
        }
        return phoneNum
    }

    /**
     * Always four stars whatever the length, so "13812345678" logs as "138****78"; five characters
     * or fewer log as "***".
     */
    private fun maskPhoneForLog(phoneNum: String): String {
        return if (phoneNum.length > 5) {
            "${phoneNum.substring(0, 3)}****${phoneNum.substring(phoneNum.length - 2)}"
        } else {
            "***"
        }
    }

    /**
     * Loads the font asset and sets it on the prefix view, then makes each field switch between
     * its default font and the loaded one as text appears or disappears. The default is read from
     * the phone field and used for both. Any failure, such as a missing asset, leaves the fields
     * unchanged.
     */
    private fun initInputTypeface(parentView: View) {
        val phoneEdit = phoneNumEditText ?: return
        val verifyCodeEdit = verifyCodeEditText ?: return
        try {
            val barlowTf = Typeface.createFromAsset(parentView.context.assets, "ZhuziSdk_Barlow.ttf")
            val defaultTf = phoneEdit.typeface
            parentView.findViewById<TextView>(R.id.game_sdk_phone_reg_86).typeface = barlowTf
            phoneEdit.addTextChangedListener(createTypefaceWatcher(phoneEdit, defaultTf, barlowTf))
            verifyCodeEdit.addTextChangedListener(createTypefaceWatcher(verifyCodeEdit, defaultTf, barlowTf))
        } catch (_: Throwable) {
        }
    }

    private fun createTypefaceWatcher(
        editText: EditText,
        defaultTypeface: Typeface,
        barlowTypeface: Typeface
    ): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            /**
             * Runs on every change: non-empty text gets the loaded font at the 17sp dimen, empty
             * text the default font at the 14sp dimen.
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val hasText = !s.isNullOrEmpty()
                editText.typeface = if (hasText) barlowTypeface else defaultTypeface

                val textSizeRes = if (hasText) {
                    com.selteto.ui.resource.R.dimen.bamboo_sp_17
                } else {
                    com.selteto.ui.resource.R.dimen.bamboo_sp_14
                }
                val textSize = SystemViewUtil.getDimenSpValue(requireContext(), textSizeRes)
                // The resolved dimen value is applied in sp units.
                editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
            }

            override fun afterTextChanged(s: Editable?) {}
        }
    }

    /**
     * Inner so it can call updateCodeButtonColor on this fragment.
     */
    private inner class CodeButtonColorWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            updateCodeButtonColor()
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * ARG_ keys are public for callers building the arguments; KEY_ keys are private to the
     * saved-state Bundle.
     */
    companion object {
        const val ARG_BIND_SESSION_ID = "arg_bind_session_id"
        const val ARG_TAPTAP_NAME = "arg_taptap_name"
        const val MSG_BIND_PAGE_OPEN_FAILED = "TapTap绑定页打开失败"
        private const val KEY_PHONE_NUM = "PhoneNum"
        private const val KEY_VERIFY_CODE = "VerifyCode"
        private const val KEY_AGREEMENT_CHECKED = "AgreementChecked"
        private const val KEY_BIND_CONFIRM_VISIBLE = "BindConfirmVisible"
        /**
         * The newline divides the notice into the two colored parts applied in
         * updateBindConfirmNotice.
         */
        private const val BIND_CONFIRM_NOTICE_TEXT =
            "首次登录需将TapTap账号关联绑定云岚账号\n绑定成功后，可使用双账号跨平台登录，账号数据互通"
    }
}
