/*
 * Adapts the public API's ErrorReportRuntime onto this module's internal ErrorReportManager, a
 * different object from the API-side manager of the same name. Calls are forwarded unchanged, with
 * two exceptions: preInitialize first converts the API config into the internal config type, and
 * reportCustomEvent does nothing.
 */
package com.selteto.errorreport.runtime

import android.content.Context
import android.webkit.WebView

import com.selteto.api.errorreport.ErrorReportConfig as ApiErrorReportConfig
import com.selteto.api.errorreport.ErrorReportRuntime
import com.selteto.errorreport.ErrorReportManager

object FeatureErrorReportRuntime : ErrorReportRuntime {
    /**
     * Read live from the manager, so it turns true only after a preInitialize that found a
     * provider.
     */
    override val preInitializeStatus: Boolean
        get() = ErrorReportManager.preInitializeStatus

    override fun preInitialize(context: Context, config: ApiErrorReportConfig) {
        // The converted config is what the manager stores and later hands to the provider's
        // initialize.
        ErrorReportManager.preInitialize(context, config.toLegacyConfig())
    }

    override fun initialize(context: Context) {
        ErrorReportManager.initialize(context)
    }

    override fun postInitialize(context: Context?) {
        ErrorReportManager.postInitialize(context)
    }

    override fun setUserId(userId: String) {
        ErrorReportManager.setUserId(userId)
    }

    override fun reportError(throwable: Throwable, extraInfo: Map<String, String>?) {
        ErrorReportManager.reportError(throwable, extraInfo)
    }

    override fun setJavascriptMonitor(webView: WebView, isRate: Boolean) {
        ErrorReportManager.setJavascriptMonitor(webView, isRate)
    }

    override fun reportCustomEvent(eventName: String, data: Map<String, Any?>?) {
        // Custom events are not forwarded to the provider.
    }
}
