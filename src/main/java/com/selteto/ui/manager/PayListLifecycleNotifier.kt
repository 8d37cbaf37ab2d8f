package com.selteto.ui.manager

import android.os.SystemClock
import com.selteto.common.util.log.SDKLog
import kotlin.jvm.JvmStatic

/**
 * Marks the pay list's lifecycle points in the pay timing log ("PayPerf"), next to the
 * ui_manager.show_pay_list.* and pay_fragment.* lines written by FragmentUIManager and
 * PayListFragment.
 */
object PayListLifecycleNotifier {
    private const val PAY_PERF_TAG = "PayPerf"

    /**
     * Called by PayListFragment once its page has been created and laid out (posted to the root
     * view), i.e. when the pay list is on screen and ready for input.
     */
    @JvmStatic
    fun notifyReady() {
        SDKLog.i(
            PAY_PERF_TAG,
            "pay_list.ready uptime=${SystemClock.elapsedRealtime()}ms, thread=${Thread.currentThread().name}"
        )
    }
}
