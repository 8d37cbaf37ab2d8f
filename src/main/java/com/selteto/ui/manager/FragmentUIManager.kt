/*
 * Shows SDK fragments either inside the caller's own FragmentActivity or by launching
 * FragmentUIHostActivity, and keeps listeners that fragments can look up by session id. Each show
 * path first finds an Activity from the Context, checks that it is not finishing or destroyed, and
 * then checks again inside runOnUiThread before committing a transaction, showing a dialog or
 * starting the host activity. The TapTap bind and pay list flows write a session id into a copied
 * argument Bundle and register the listener under that id. Those entries stay until a clear method
 * removes them. The cooling-off flow keeps a single weakly held listener.
 */
package com.selteto.ui.manager

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.FragmentManager
import com.selteto.common.util.SystemViewUtil
import com.selteto.common.util.log.SDKLog
import com.selteto.ui.fragment.CoolingOffPeriodFragment
import com.selteto.ui.fragment.PayListFragment
import com.selteto.ui.fragment.taptap.TapTapBindFragment
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.UUID
import kotlin.jvm.JvmStatic

/**
 * A singleton object, so both session maps and the weak listener slot are process-wide state
 * shared by every caller.
 */
object FragmentUIManager {
    private const val TAG = "FragmentUIManager"
    private const val PAY_PERF_TAG = "PayPerf"

    /**
     * The only reference is weak, so once nothing else holds the listener it can be collected and
     * the getter returns null; each showCoolingOffPeriod call replaces the previous slot.
     */
    private var coolingOffPeriodListenerRef: WeakReference<CoolingOffPeriodFragment.OnCoolingOffPeriodListener>? = null
    /**
     * The synchronized wrapper makes single get, put and remove calls thread-safe, and the linked
     * map keeps insertion order; listeners are held strongly until cleared.
     */
    private val tapTapBindSessionMap: MutableMap<String, TapTapBindFragment.OnTapTapBindListener> =
        Collections.synchronizedMap(linkedMapOf<String, TapTapBindFragment.OnTapTapBindListener>())
    /**
     * Holds pay list listeners strongly by session id until clearPayListListener removes them;
     * showing a fragment does not remove entries.
     */
    private val payListSessionMap = linkedMapOf<String, PayListFragment.OnPayListListener>()

    @JvmStatic
    fun showCoolingOffPeriod(
        context: Context,
        listener: CoolingOffPeriodFragment.OnCoolingOffPeriodListener? = null
    ) {
        // A null listener sets the slot to null rather than keeping the old reference.
        coolingOffPeriodListenerRef = listener?.let { WeakReference(it) }
        val fragment = CoolingOffPeriodFragment().apply {
            this.listener = listener
        }
        showFragment(context, fragment)
    }

    @JvmStatic
    fun getCoolingOffPeriodListener(): CoolingOffPeriodFragment.OnCoolingOffPeriodListener? =
        coolingOffPeriodListenerRef?.get()

    @JvmStatic
    fun clearCoolingOffPeriodListener() {
        coolingOffPeriodListenerRef?.clear()
        coolingOffPeriodListenerRef = null
    }

    @JvmStatic
    fun showTapTapBind(
        context: Context,
        args: Bundle? = null,
        listener: TapTapBindFragment.OnTapTapBindListener? = null
    ) {
        SDKLog.i(
            TAG,
            "showTapTapBind: context=${context.javaClass.name}, listener=${listener != null}"
        )
        // Copying into a new Bundle keeps the session id write out of the caller's args.
        val bundle = Bundle(args ?: Bundle())
        // A caller-supplied non-blank id is reused; a missing, empty or blank one, such as "  ",
        // gets a random UUID, so every shown fragment carries an id.
        val sessionId = bundle.getString(TapTapBindFragment.ARG_BIND_SESSION_ID)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        bundle.putString(TapTapBindFragment.ARG_BIND_SESSION_ID, sessionId)
        // With a null listener nothing is registered, so a reused session id keeps whatever
        // listener was stored for it earlier.
        if (listener != null) {
            tapTapBindSessionMap[sessionId] = listener
        }
        val fragment = TapTapBindFragment().apply {
            arguments = bundle
            mListener = listener
        }
        // This is the only show flow here that passes a failure callback; any failure reason
        // removes the session entry and tells the listener the page could not open.
        showFragmentInternal(context, fragment, forceHostActivity = false) { reason, throwable ->
            notifyTapTapBindOpenFailed(sessionId, listener, reason, throwable)
        }
    }

    @JvmStatic
    fun getTapTapBindListener(sessionId: String?): TapTapBindFragment.OnTapTapBindListener? {
        // Null or blank ids return null without touching the map.
        if (sessionId.isNullOrBlank()) {
            return null
        }
        return tapTapBindSessionMap[sessionId]
    }

    @JvmStatic
    fun clearTapTapBindListener() {
        // Removes every session, including those whose fragments may still be showing.
        tapTapBindSessionMap.clear()
    }

    @JvmStatic
    fun clearTapTapBindListener(sessionId: String?) {
        if (sessionId.isNullOrBlank()) {
            return
        }
        tapTapBindSessionMap.remove(sessionId)
    }

    @JvmStatic
    fun showPayList(
        context: Context,
        args: Bundle? = null,
        listener: PayListFragment.OnPayListListener? = null
    ) {
        // elapsedRealtime is monotonic, so the cost values in the PayPerf logs are not affected by
        // wall-clock changes.
        val startAt = SystemClock.elapsedRealtime()
        SDKLog.i(
            TAG,
            "showPayList: context=${context.javaClass.name}, listener=${listener != null}"
        )
        SDKLog.i(
            PAY_PERF_TAG,
            "ui_manager.show_pay_list.start context=${context.javaClass.name}, listener=${listener != null}, thread=${Thread.currentThread().name}"
        )
        val bundle = Bundle(args ?: Bundle())
        // Same reuse-or-generate rule as the TapTap flow, under the literal key used for both the
        // read and the write.
        val sessionId = bundle.getString("arg_pay_session_id")?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        bundle.putString("arg_pay_session_id", sessionId)
        if (listener != null) {
            payListSessionMap[sessionId] = listener
        }
        val fragment = PayListFragment().apply {
            arguments = bundle
            this.listener = listener
        }
        Log.i(PAY_PERF_TAG, "ui_manager.show_pay_list.before_show_fragment cost=${SystemClock.elapsedRealtime() - startAt}ms")
        // No failure callback is passed, so if the show fails the registered listener stays in
        // payListSessionMap until a clear call removes it.
        showFragment(context, fragment)
        Log.i(PAY_PERF_TAG, "ui_manager.show_pay_list.after_show_fragment cost=${SystemClock.elapsedRealtime() - startAt}ms")
    }

    @JvmStatic
    fun getPayListListener(sessionId: String?): PayListFragment.OnPayListListener? {
        if (sessionId.isNullOrBlank()) {
            return null
        }
        return payListSessionMap[sessionId]
    }

    @JvmStatic
    fun clearPayListListener() {
        payListSessionMap.clear()
    }

    @JvmStatic
    fun clearPayListListener(sessionId: String?) {
        if (sessionId.isNullOrBlank()) {
            return
        }
        payListSessionMap.remove(sessionId)
    }

    /**
     * Builds the fragment reflectively from its class and has neither a force-host option nor a
     * failure callback. When the host is not a FragmentActivity, only the class and arguments
     * reach FragmentUIHostActivity.start, and the instance created here is not used.
     */
    @JvmStatic
    fun showFragment(
        context: Context,
        fragmentClass: Class<out Fragment>,
        args: Bundle? = null
    ) {
        val activity = SystemViewUtil.findActivity(context)
        SDKLog.i(
            TAG,
            "showFragment(class): context=${context.javaClass.name}, activity=${activity?.javaClass?.name}, fragmentClass=${fragmentClass.name}, args=${args != null}, thread=${Thread.currentThread().name}"
        )
        // Checked before instantiation so no fragment is built for a dead activity.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            SDKLog.w(TAG, "showFragment(class): abort because activity invalid. activity=$activity")
            return
        }
        // If creation fails, the call returns without showing anything; the error is only logged
        // inside createFragment.
        val fragment = createFragment(activity, fragmentClass, args) ?: return
        // 所有 Fragment 操作统一在 UI 线程执行
        activity.runOnUiThread {
            // runOnUiThread posts the block when called off the main thread, so the activity can
            // finish between the first check and this one.
            if (activity.isFinishing || activity.isDestroyed) {
                SDKLog.w(
                    TAG,
                    "showFragment(class): abort on UI thread because activity invalid. activity=$activity"
                )
                return@runOnUiThread
            }
            if (activity is FragmentActivity) {
                SDKLog.i(
                    TAG,
                    "showFragment(class): adding fragment directly to FragmentActivity=${activity.javaClass.name}"
                )
                if (fragment is DialogFragment) {
                    showDialogFragmentSafely(activity.supportFragmentManager, fragment)
                } else {
                    // addToBackStack lets Back pop the fragment. commitAllowingStateLoss avoids
                    // the IllegalStateException thrown after state is saved, but the add can be
                    // lost if the activity is recreated.
                    activity.supportFragmentManager.beginTransaction()
                        .add(resolveFragmentContainerId(activity), fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                }
            } else {
                SDKLog.i(
                    TAG,
                    "showFragment(class): launching FragmentUIHostActivity from ${activity.javaClass.name}"
                )
                FragmentUIHostActivity.start(activity, fragment.javaClass, fragment.arguments)
            }
        }
    }

    @JvmStatic
    fun showFragment(context: Context, fragment: Fragment) {
        // Uses the unspecified orientation and no failure callback, and prefers adding directly to
        // a FragmentActivity.
        showFragmentInternal(context, fragment, forceHostActivity = false)
    }

    /**
     * 强制走宿主 Activity 展示 Fragment。
     */
    @JvmStatic
    fun showFragmentInHost(context: Context, fragment: Fragment) {
        // 不强制方向，沿用宿主默认
        showFragmentInHost(context, fragment, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, null)
    }

    /**
     * 强制宿主 Activity 以指定方向展示。
     * requestedOrientation 取值见 [ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE] 等常量。
     */
    @JvmStatic
    fun showFragmentInHost(context: Context, fragment: Fragment, requestedOrientation: Int) {
        showFragmentInHost(context, fragment, requestedOrientation, null)
    }

    fun showFragmentInHost(
        context: Context,
        fragment: Fragment,
        requestedOrientation: Int,
        onShowFailed: ((reason: String, throwable: Throwable?) -> Unit)?
    ) {
        showFragmentInternal(
            context = context,
            fragment = fragment,
            forceHostActivity = true,
            requestedOrientation = requestedOrientation,
            onShowFailed = onShowFailed
        )
    }

    /**
     * Reported reasons are activity_invalid and post_to_ui_thread, which run on the calling
     * thread, and activity_invalid_on_ui_thread, dialog_show, commit and host_start, which run on
     * the UI thread.
     */
    private fun showFragmentInternal(
        context: Context,
        fragment: Fragment,
        forceHostActivity: Boolean,
        requestedOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
        onShowFailed: ((reason: String, throwable: Throwable?) -> Unit)? = null
    ) {
        val startAt = SystemClock.elapsedRealtime()
        // Gates the PayPerf timing logs, so they appear only for PayListFragment.
        val isPayListFragment = fragment is PayListFragment
        val activity = SystemViewUtil.findActivity(context)
        SDKLog.i(
            TAG,
            "showFragment(instance): context=${context.javaClass.name}, activity=${activity?.javaClass?.name}, fragment=${fragment.javaClass.name}, forceHostActivity=$forceHostActivity, thread=${Thread.currentThread().name}"
        )
        if (isPayListFragment) {
            SDKLog.i(PAY_PERF_TAG, "ui_manager.show_fragment.start activity=${activity?.javaClass?.name}, thread=${Thread.currentThread().name}")
        }
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            SDKLog.w(TAG, "showFragment(instance): abort because activity invalid. activity=$activity")
            if (isPayListFragment) {
                Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.abort_activity_invalid cost=${SystemClock.elapsedRealtime() - startAt}ms")
            }
            onShowFailed?.invoke("activity_invalid", null)
            return
        }
        // 所有 Fragment 操作统一在 UI 线程执行
        runCatching {
            activity.runOnUiThread {
                if (isPayListFragment) {
                    SDKLog.i(PAY_PERF_TAG, "ui_manager.show_fragment.on_ui cost=${SystemClock.elapsedRealtime() - startAt}ms, activity=${activity.javaClass.name}")
                }
                if (activity.isFinishing || activity.isDestroyed) {
                    SDKLog.w(
                        TAG,
                        "showFragment(instance): abort on UI thread because activity invalid. activity=$activity"
                    )
                    if (isPayListFragment) {
                        Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.abort_activity_invalid_ui cost=${SystemClock.elapsedRealtime() - startAt}ms")
                    }
                    onShowFailed?.invoke("activity_invalid_on_ui_thread", null)
                    return@runOnUiThread
                }
                // With forceHostActivity set, even a FragmentActivity is routed through the host
                // activity.
                if (!forceHostActivity && activity is FragmentActivity) {
                    SDKLog.i(
                        TAG,
                        "showFragment(instance): adding fragment directly to FragmentActivity=${activity.javaClass.name}"
                    )
                    runCatching {
                        if (fragment is DialogFragment) {
                            val shown = showDialogFragmentSafely(activity.supportFragmentManager, fragment)
                            // showDialogFragmentSafely returns false only when both show and its
                            // fallback commit fail, so dialog_show means neither path added the
                            // dialog.
                            if (!shown) {
                                onShowFailed?.invoke("dialog_show", null)
                            }
                        } else {
                            activity.supportFragmentManager.beginTransaction()
                                .add(resolveFragmentContainerId(activity), fragment)
                                .addToBackStack(null)
                                .commitAllowingStateLoss()
                        }
                        if (isPayListFragment) {
                            Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.commit cost=${SystemClock.elapsedRealtime() - startAt}ms")
                        }
                    }.onFailure {
                        SDKLog.e(
                            TAG,
                            "showFragment(instance): commit failed fragment=${fragment.javaClass.name}",
                            it
                        )
                        if (isPayListFragment) {
                            Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.commit_fail cost=${SystemClock.elapsedRealtime() - startAt}ms, msg=${it.message ?: ""}")
                        }
                        onShowFailed?.invoke("commit", it)
                    }
                } else {
                    SDKLog.i(
                        TAG,
                        "showFragment(instance): launching FragmentUIHostActivity from ${activity.javaClass.name}"
                    )
                    runCatching {
                        // The instance and the orientation value go to the host activity as given;
                        // UNSPECIFIED is used when the caller chose none.
                        FragmentUIHostActivity.start(activity, fragment, requestedOrientation)
                        if (isPayListFragment) {
                            Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.start_host_activity cost=${SystemClock.elapsedRealtime() - startAt}ms")
                        }
                    }.onFailure {
                        SDKLog.e(
                            TAG,
                            "showFragment(instance): host activity start failed fragment=${fragment.javaClass.name}",
                            it
                        )
                        if (isPayListFragment) {
                            Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.host_start_fail cost=${SystemClock.elapsedRealtime() - startAt}ms, msg=${it.message ?: ""}")
                        }
                        onShowFailed?.invoke("host_start", it)
                    }
                }
            }
        }.onFailure {
            SDKLog.e(
                TAG,
                "showFragment(instance): runOnUiThread failed fragment=${fragment.javaClass.name}",
                it
            )
            if (isPayListFragment) {
                Log.i(PAY_PERF_TAG, "ui_manager.show_fragment.post_ui_fail cost=${SystemClock.elapsedRealtime() - startAt}ms, msg=${it.message ?: ""}")
            }
            onShowFailed?.invoke("post_to_ui_thread", it)
        }
    }

    /**
     * Logs the failure, then notifies at most one listener with the fixed open-failed message.
     */
    private fun notifyTapTapBindOpenFailed(
        sessionId: String,
        callback: TapTapBindFragment.OnTapTapBindListener?,
        reason: String,
        throwable: Throwable?
    ) {
        SDKLog.e(
            TAG,
            "notifyTapTapBindOpenFailed: sessionId=$sessionId, reason=$reason",
            throwable
        )
        // The listener passed in wins; the registered one for the session is used only when the
        // caller passed null.
        val target = callback ?: getTapTapBindListener(sessionId)
        // 先清理再回调
        clearTapTapBindListener(sessionId)
        // A throwing listener is logged here and does not propagate back into
        // showFragmentInternal's failure handling.
        runCatching {
            target?.onOpenFailed(TapTapBindFragment.MSG_BIND_PAGE_OPEN_FAILED)
        }.onFailure {
            SDKLog.e(TAG, "notifyTapTapBindOpenFailed: onOpenFailed failed", it)
        }
    }

    private fun createFragment(
        context: Context,
        fragmentClass: Class<out Fragment>,
        args: Bundle?
    ): Fragment? {
        return try {
            // FragmentFactory.instantiate calls the public no-argument constructor; a missing or
            // failing constructor throws, and catching Throwable turns that into a null result.
            val fragment = FragmentFactory().instantiate(context.classLoader, fragmentClass.name)
            // With null args, the fragment's arguments stay unset and are not replaced by an empty
            // Bundle.
            if (args != null) {
                fragment.arguments = args
            }
            SDKLog.i(
                TAG,
                "createFragment: success fragmentClass=${fragmentClass.name}, args=${args != null}"
            )
            fragment
        } catch (t: Throwable) {
            SDKLog.e(
                TAG,
                "createFragment: failed fragmentClass=${fragmentClass.name}",
                t
            )
            null
        }
    }

    /**
     * An activity that implements FragmentContainerProvider chooses its own container; otherwise
     * the fragment goes into android.R.id.content, the activity's root content view.
     */
    private fun resolveFragmentContainerId(activity: FragmentActivity): Int {
        return if (activity is FragmentContainerProvider) {
            activity.getFragmentContainerId()
        } else {
            android.R.id.content
        }
    }

    private fun showDialogFragmentSafely(
        fragmentManager: FragmentManager,
        fragment: DialogFragment
    ): Boolean {
        // The tag is the simple class name, so two dialogs of the same class share one tag in the
        // FragmentManager.
        val tag = fragment.javaClass.simpleName
        val showResult = runCatching {
            // DialogFragment.show commits with commit(), which throws IllegalStateException once
            // the activity state has been saved. The fallback below uses commitAllowingStateLoss
            // for that case.
            fragment.show(fragmentManager, tag)
        }
        if (showResult.isFailure) {
            SDKLog.e(
                TAG,
                "showDialogFragmentSafely: show failed fragment=${fragment.javaClass.name}",
                showResult.exceptionOrNull()
            )
        }
        if (showResult.isSuccess) {
            return true
        }
        // show 失败时退回到直接提交事务添加
        val commitResult = runCatching {
            // Adds without a container, as dialogs need none, and without a back stack entry,
            // matching what show does.
            fragmentManager.beginTransaction()
                .add(fragment, tag)
                .commitAllowingStateLoss()
        }
        if (commitResult.isFailure) {
            SDKLog.e(
                TAG,
                "showDialogFragmentSafely: fallback failed fragment=${fragment.javaClass.name}",
                commitResult.exceptionOrNull()
            )
            // This is the only false result; every other path counts as shown, even when the
            // fallback add is later lost with the saved state.
            return false
        }
        return true
    }
}
