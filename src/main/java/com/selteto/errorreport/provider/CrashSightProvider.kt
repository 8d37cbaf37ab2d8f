package com.selteto.errorreport.provider

import android.content.Context
import android.webkit.WebView

import com.selteto.common.util.log.SDKLog
import com.selteto.errorreport.ErrorReportConfig
import com.uqm.crashsight.CrashSight

/**
 * Error reporting through the CrashSight SDK. Every SDK call is guarded: a missing or failing SDK is
 * logged and never reaches the caller.
 */
internal class CrashSightProvider : IErrorReportProvider {
    private val TAG = "CrashSightProvider"
    private var config: ErrorReportConfig? = null

    /** Keeps the config; without a CrashSight id the SDK is never started. */
    override fun preInitialize(context: Context, config: ErrorReportConfig) {
        this.config = config
        if (config.crashSightId.isBlank()) {
            SDKLog.w(TAG, "preInitialize: no crashSightId, CrashSight stays off")
        }
    }

    override fun initialize(context: Context, config: ErrorReportConfig) {
        this.config = config
        if (config.crashSightId.isBlank()) return
        guard("initialize") {
            CrashSight.init(context.applicationContext, config.crashSightId, config.crashSightKey, config.isDev, config.isOverseas)
        }
    }

    /** Nothing is left to do once the SDK is started. */
    override fun postInitialize(context: Context?) = Unit

    override fun setUserId(userId: String) {
        guard("setUserId") { CrashSight.setUserId(userId) }
    }

    override fun reportError(throwable: Throwable, extraInfo: Map<String, String>?) {
        guard("reportError") { CrashSight.postException(throwable, extraInfo) }
    }

    override fun setJavascriptMonitor(webView: WebView, isRate: Boolean) {
        guard("setJavascriptMonitor") { CrashSight.setJavascriptMonitor(webView, isRate) }
    }

    /** Custom events are not sent to CrashSight (the runtime drops them before they get here). */
    override fun reportCustomEvent(eventName: String, data: Map<String, Any>?) {
        SDKLog.d(TAG, "reportCustomEvent ignored: $eventName")
    }

    private fun <T> guard(what: String, block: () -> T): T? = try {
        block()
    } catch (t: Throwable) {
        SDKLog.w(TAG, "$what failed", t)
        null
    }
}
