/*
 * Shows a payment sheet with the product name and amount from the arguments, a list of pay
 * channels, and a confirm button. Channels are fetched through an OnPayListListener, which is
 * either the listener property or one registered with FragmentUIManager under the session id
 * argument. Load results are posted to the main thread, stored in payChannels, given a default
 * selection and rendered as rows. Tapping a row or confirming first checks that the channel's
 * client app is installed, and confirming passes the channel name to the listener and waits for
 * PayActionCallback. The isLoadingChannels and isSubmittingPay flags stop duplicate requests, and
 * both the close button and back press report onCancel before closing.
 */
package com.selteto.ui.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import com.selteto.common.helper.PayClientInstallHelper
import com.selteto.common.helper.ToastUtils
import com.selteto.ui.R
import com.selteto.ui.fragment.base.BambooBaseFragment
import com.selteto.ui.manager.FragmentUIManager
import com.selteto.ui.manager.PayListLifecycleNotifier
import java.util.Locale

class PayListFragment : BambooBaseFragment() {

    /**
     * 支付渠道展示模型
     */
    data class PayChannelOption(
        val name: String,
        val title: String,
        val iconKey: String = ""
    )

    /**
     * 支付前置交互回调
     */
    fun interface PayActionCallback {
        /**
         * When shouldDismiss is true the sheet closes, and a non-blank errorMessage is shown as a
         * toast; both are handled on the main thread.
         */
        fun onComplete(shouldDismiss: Boolean, errorMessage: String?)
    }

    /**
     * 支付产品页回调
     */
    interface OnPayListListener {
        /**
         * Results may arrive on any thread, because the fragment reposts them with runOnUiThread.
         */
        fun onLoadPayChannels(callback: PayChannelLoadCallback)
        /**
         * Receives the channel's name field, not its display title.
         */
        fun onConfirmPay(channelName: String, callback: PayActionCallback)
        fun onCancel()
    }

    /**
     * 支付渠道加载回调
     */
    interface PayChannelLoadCallback {
        /**
         * An empty list is treated like a failure: a toast is shown and the sheet closes.
         */
        fun onSuccess(payChannels: List<PayChannelOption>)
        fun onFail(message: String)
    }

    companion object {
        const val ARG_PAY_SESSION_ID = "arg_pay_session_id"
        const val ARG_PRODUCT_NAME = "arg_product_name"
        const val ARG_MONEY_FEN = "arg_money_fen"
        /**
         * Read from saved state when present, otherwise from the arguments, so a caller can
         * preselect a channel by name.
         */
        private const val KEY_SELECTED_CHANNEL_NAME = "key_selected_channel_name"
        private const val PAY_PERF_TAG = "PayPerf"
        /**
         * A failure message equal to this value gets the generic unavailable toast instead of
         * being shown as is.
         */
        private const val PAYMENT_DISABLED_MESSAGE = "PaymentDisabled"
    }

    /**
     * Takes precedence over the listener that FragmentUIManager holds for the session id.
     */
    var listener: OnPayListListener? = null

    private var productNameTextView: TextView? = null
    private var amountTextView: TextView? = null
    private var confirmPayTextView: TextView? = null
    private var payChannelsLayout: LinearLayout? = null

    /**
     * A non-empty list counts as loaded, so later calls re-render instead of fetching again. It is
     * not saved with the instance state, so a recreated fragment fetches again.
     */
    private val payChannels = mutableListOf<PayChannelOption>()
    private var selectedChannelName: String? = null
    private var isSubmittingPay = false
    private var isLoadingChannels = false

    override fun onChildCreate(inflater: LayoutInflater, container: ViewGroup, savedInstanceState: Bundle?): View {
        val createStartAt = SystemClock.elapsedRealtime()
        Log.i(PAY_PERF_TAG, "pay_fragment.create.start savedState=${savedInstanceState != null}, thread=${Thread.currentThread().name}")
        val root = inflater.inflate(R.layout.fragment_pay_list, container, false)
        Log.i(PAY_PERF_TAG, "pay_fragment.inflate cost=${SystemClock.elapsedRealtime() - createStartAt}ms")
        // A clickable root consumes taps on empty areas, so they do not reach views underneath the
        // sheet.
        root.isClickable = true

        productNameTextView = root.findViewById(R.id.tv_product_name)
        amountTextView = root.findViewById(R.id.tv_pay_amount)
        initAmountTypeface(root)
        confirmPayTextView = root.findViewById(R.id.tv_pay_confirm)
        payChannelsLayout = root.findViewById(R.id.layout_pay_channels)

        root.findViewById<View>(R.id.iv_close).setOnClickListener { closePayFlow() }
        confirmPayTextView?.setOnClickListener { submitPay() }

        // When a saved state exists it wins even if it lacks the key, so the arguments are only
        // consulted on first creation.
        selectedChannelName = (savedInstanceState ?: arguments)?.getString(KEY_SELECTED_CHANNEL_NAME)

        bindHeader()
        Log.i(PAY_PERF_TAG, "pay_fragment.bind_header cost=${SystemClock.elapsedRealtime() - createStartAt}ms")
        // The list is still empty here, so this renders the button disabled until channels load.
        updateConfirmButtonState()
        registerBackPressedCallback()
        // onResume calls this again. That second call sees the loading flag or a cached list and
        // only re-renders.
        requestPayChannelsIfNeeded()
        Log.i(PAY_PERF_TAG, "pay_fragment.create.end cost=${SystemClock.elapsedRealtime() - createStartAt}ms")
        // The ready notification is posted, so it fires on a later main-thread message rather than
        // during view creation.
        root.post {
            PayListLifecycleNotifier.notifyReady()
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        Log.i(PAY_PERF_TAG, "pay_fragment.resume thread=${Thread.currentThread().name}")
        requestPayChannelsIfNeeded()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_SELECTED_CHANNEL_NAME, selectedChannelName)
    }

    override fun onDestroy() {
        // Removes the manager's listener for this session; a missing session id is passed as null.
        FragmentUIManager.clearPayListListener(arguments?.getString(ARG_PAY_SESSION_ID))
        super.onDestroy()
    }

    override fun onDestroyView() {
        // View references are dropped while the list and selection survive, and rendering methods
        // null-check these fields.
        productNameTextView = null
        amountTextView = null
        confirmPayTextView = null
        payChannelsLayout = null
        super.onDestroyView()
    }

    /**
     * 绑定头部产品和金额信息
     */
    private fun bindHeader() {
        val productName = arguments?.getString(ARG_PRODUCT_NAME).orEmpty()
        // getInt already returns 0 for an absent key, and the elvis covers null arguments.
        val amountFen = arguments?.getInt(ARG_MONEY_FEN) ?: 0

        productNameTextView?.apply {
            text = productName
            visibility = if (productName.isBlank()) View.GONE else View.VISIBLE
        }
        amountTextView?.text = formatMoney(amountFen)
    }

    private fun initAmountTypeface(rootView: View) {
        val startAt = SystemClock.elapsedRealtime()
        try {
            // If the asset font cannot be loaded, the exception is swallowed and the view keeps
            // its default typeface.
            amountTextView?.typeface = Typeface.createFromAsset(rootView.context.assets, "ZhuziSdk_Barlow.ttf")
        } catch (_: Throwable) {
            // ignore font load failure and fallback to system default font
        }
        Log.i(PAY_PERF_TAG, "pay_fragment.typeface cost=${SystemClock.elapsedRealtime() - startAt}ms")
    }

    /**
     * 注册返回键回调，保持与 close 行为一致
     */
    private fun registerBackPressedCallback() {
        // Bound to viewLifecycleOwner, so the callback is removed with the view. It is always
        // enabled, so back presses behave like the close button.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closePayFlow()
                }
            }
        )
    }

    /**
     * 尚未加载时主动拉取支付渠道
     */
    private fun requestPayChannelsIfNeeded() {
        val startAt = SystemClock.elapsedRealtime()
        // The skip path still re-renders, for example after the view is recreated while channels
        // are cached.
        if (isLoadingChannels || payChannels.isNotEmpty()) {
            Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.skip loading=$isLoadingChannels, count=${payChannels.size}")
            renderPayChannels()
            return
        }
        val payListListener = getPayListListener()
        // Without any listener there is nothing to load or cancel, so the sheet closes straight
        // away without onCancel.
        if (payListListener == null) {
            Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.no_callback cost=${SystemClock.elapsedRealtime() - startAt}ms")
            ToastUtils.showToast(mContext, "当前支付功能暂不可用")
            closeFragment()
            return
        }
        // Set before the call, so a repeated request while loading takes the skip path above.
        isLoadingChannels = true
        loadBarVisibility(true)
        Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.start")
        payListListener.onLoadPayChannels(object : PayChannelLoadCallback {
            override fun onSuccess(payChannels: List<PayChannelOption>) {
                Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.success_callback cost=${SystemClock.elapsedRealtime() - startAt}ms, count=${payChannels.size}, thread=${Thread.currentThread().name}")
                activity?.runOnUiThread {
                    val uiStartAt = SystemClock.elapsedRealtime()
                    // The flag and loader are reset before the isAdded check, so a detached
                    // fragment is not left marked as loading.
                    isLoadingChannels = false
                    loadBarVisibility(false)
                    if (!isAdded) {
                        Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.success_ui_not_added")
                        return@runOnUiThread
                    }
                    this@PayListFragment.updatePayChannels(payChannels)
                    Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.success_ui cost=${SystemClock.elapsedRealtime() - uiStartAt}ms")
                }
            }

            override fun onFail(message: String) {
                Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.fail_callback cost=${SystemClock.elapsedRealtime() - startAt}ms, msg=$message, thread=${Thread.currentThread().name}")
                activity?.runOnUiThread {
                    isLoadingChannels = false
                    loadBarVisibility(false)
                    if (!isAdded) {
                        return@runOnUiThread
                    }
                    // For example, "PaymentDisabled" or "  " becomes the generic text, while
                    // "Network error" is shown unchanged.
                    val toastText = if (message == PAYMENT_DISABLED_MESSAGE) {
                        "当前支付功能暂不可用"
                    } else {
                        message.ifBlank { "当前支付功能暂不可用" }
                    }
                    ToastUtils.showToast(mContext, toastText)
                    closeFragment()
                }
            }
        })
        Log.i(PAY_PERF_TAG, "pay_fragment.load_channels.invoke_return cost=${SystemClock.elapsedRealtime() - startAt}ms")
    }

    /**
     * 更新支付渠道列表
     */
    private fun updatePayChannels(channels: List<PayChannelOption>) {
        val startAt = SystemClock.elapsedRealtime()
        Log.i(PAY_PERF_TAG, "pay_fragment.update_channels.start count=${channels.size}")
        // Replaces the cached list rather than appending to it.
        payChannels.clear()
        payChannels.addAll(channels)
        if (payChannels.isEmpty()) {
            updateConfirmButtonState()
            ToastUtils.showToast(mContext, "当前支付功能暂不可用")
            closeFragment()
            return
        }
        // A previous selection is kept only if it is still offered. A saved "wx" with channels
        // [ali, wx] stays "wx", but with [ali] it becomes "ali".
        val hasSelectedChannel = payChannels.any { it.name == selectedChannelName }
        if (!hasSelectedChannel) {
            selectedChannelName = payChannels.first().name
        }
        renderPayChannels()
        updateConfirmButtonState()
        Log.i(PAY_PERF_TAG, "pay_fragment.update_channels.end cost=${SystemClock.elapsedRealtime() - startAt}ms")
    }

    /**
     * 渲染支付渠道列表UI
     */
    private fun renderPayChannels() {
        val startAt = SystemClock.elapsedRealtime()
        val container = payChannelsLayout ?: return
        // Every row is rebuilt on each call, which is how a selection change redraws the highlight
        // and check mark.
        container.removeAllViews()
        payChannels.forEachIndexed { index, channel ->
            container.addView(createPayChannelView(channel, index))
        }
        Log.i(PAY_PERF_TAG, "pay_fragment.render_channels cost=${SystemClock.elapsedRealtime() - startAt}ms, count=${payChannels.size}")
    }

    /**
     * 创建单个支付方式UI
     */
    private fun createPayChannelView(channel: PayChannelOption, index: Int): View {
        // The container is passed only to build layout params for inflation, and those params are
        // then replaced below.
        val channelView = layoutInflater.inflate(R.layout.item_pay_channel, payChannelsLayout, false)
        val isSelected = channel.name == selectedChannelName
        channelView.setBackgroundResource(
            if (isSelected) R.drawable.iv_pay_selected else R.drawable.iv_pay_unselected
        )

        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            channelView.resources.getDimensionPixelSize(com.selteto.ui.resource.R.dimen.bamboo_dp_50)
        ).apply {
            // Only rows after the first get a top margin, which spaces rows without padding the
            // top of the list.
            if (index > 0) {
                topMargin = channelView.resources.getDimensionPixelSize(com.selteto.ui.resource.R.dimen.bamboo_dp_12)
            }
        }
        channelView.layoutParams = params

        channelView.setOnClickListener {
            // If the client app is missing, a toast is shown and the current selection stays
            // unchanged.
            if (!ensurePayClientInstalled(channel)) {
                return@setOnClickListener
            }
            selectedChannelName = channel.name
            renderPayChannels()
            updateConfirmButtonState()
        }

        channelView.findViewById<ImageView>(R.id.iv_pay_channel_logo)
            .setImageResource(resolvePayLogoRes(channel))
        channelView.findViewById<TextView>(R.id.tv_pay_channel_title).text = channel.title
        channelView.findViewById<ImageView>(R.id.iv_pay_channel_checked)
            .visibility = if (isSelected) View.VISIBLE else View.GONE

        return channelView
    }

    /**
     * 根据选择结果刷新确认按钮状态
     */
    private fun updateConfirmButtonState() {
        confirmPayTextView?.apply {
            // The button is enabled only with a loaded list, a non-blank selection and no
            // submission in flight.
            isEnabled = payChannels.isNotEmpty() && !selectedChannelName.isNullOrBlank() && !isSubmittingPay
            alpha = if (isEnabled) 1f else 0.6f
        }
    }

    /**
     * 点击确认支付后交给外部继续处理
     */
    private fun submitPay() {
        if (isSubmittingPay) {
            return
        }
        val channelName = selectedChannelName
        val payListListener = getPayListListener()
        if (channelName.isNullOrBlank() || payListListener == null) {
            ToastUtils.showToast(mContext, "当前支付功能暂不可用")
            return
        }
        // The restored name may not match any loaded channel; the install check is then skipped
        // and the name is still submitted.
        val selectedChannel = payChannels.firstOrNull { it.name == channelName }
        if (selectedChannel != null && !ensurePayClientInstalled(selectedChannel)) {
            return
        }
        // Set before handing off, so further confirm taps return early until onComplete resets the
        // flag.
        isSubmittingPay = true
        loadBarVisibility(true)
        updateConfirmButtonState()
        payListListener.onConfirmPay(channelName, object : PayActionCallback {
            override fun onComplete(shouldDismiss: Boolean, errorMessage: String?) {
                activity?.runOnUiThread {
                    isSubmittingPay = false
                    loadBarVisibility(false)
                    if (!isAdded) {
                        return@runOnUiThread
                    }
                    updateConfirmButtonState()
                    errorMessage.takeIf { !it.isNullOrBlank() }?.let { message ->
                        ToastUtils.showToast(mContext, message)
                    }
                    if (shouldDismiss) {
                        closeFragment()
                    }
                }
            }
        })
    }

    /**
     * 统一处理关闭逻辑
     */
    private fun closePayFlow() {
        getPayListListener()?.onCancel()
        closeFragment()
    }

    /**
     * An assigned property wins; otherwise the session id argument, which may be null, is used for
     * the manager lookup.
     */
    private fun getPayListListener(): OnPayListListener? {
        return listener
            ?: FragmentUIManager.getPayListListener(arguments?.getString(ARG_PAY_SESSION_ID))
    }

    /**
     * 将金额分值格式化为人民币展示文本
     */
    private fun formatMoney(moneyFen: Int): String {
        // Divides by 100 as a float and formats with two decimals using Locale.US, which forces a
        // dot separator. For example, 1999 gives "¥19.99" and 0 gives "¥0.00".
        return String.format(Locale.US, "¥%.2f", moneyFen / 100f)
    }

    /**
     * 根据支付渠道返回对应 logo 资源
     */
    private fun resolvePayLogoRes(channel: PayChannelOption): Int {
        // Both keys are lowercased before matching. Checks run in order: iconKey "alipay", then a
        // name containing "ali", then the WeChat variants, and anything else falls back to the
        // Alipay logo. So a name "wxpay" with an empty iconKey gets the WeChat logo, while iconKey
        // "wechat" with name "alipay" gets Alipay.
        val iconKey = channel.iconKey.lowercase(Locale.ROOT)
        val payName = channel.name.lowercase(Locale.ROOT)
        return when {
            iconKey.contains("alipay") -> R.drawable.iv_pay_logo_alipay
            payName.contains("ali") -> R.drawable.iv_pay_logo_alipay
            iconKey.contains("wpay") || iconKey.contains("wxpay") || iconKey.contains("wechat") || payName.contains("wx") || payName.contains("wechat") -> R.drawable.iv_pay_logo_wxpay
            else -> R.drawable.iv_pay_logo_alipay
        }
    }

    /**
     * 支付前检测对应支付客户端是否已安装
     */
    private fun ensurePayClientInstalled(channel: PayChannelOption): Boolean {
        val checkResult = PayClientInstallHelper.checkPayClientInstallStatus(
            mContext,
            channel.name
        )
        // On failure the helper's displayName is used in the install prompt and false stops the
        // caller.
        if (checkResult.isCheckPassed) {
            return true
        }
        ToastUtils.showToast(mContext, "请先安装${checkResult.displayName}")
        return false
    }
}
