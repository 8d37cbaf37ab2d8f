/*
 * Supplies the manager's starting runtime, which it keeps when no installer can be run: every call
 * returns Unit and discards its arguments.
 */
package com.selteto.api.errorreport

import android.content.Context
import android.webkit.WebView

internal object NoOpErrorReportRuntime : ErrorReportRuntime {
    /**
     * Always false, so getPreInitializeStatus reports false until a real runtime is registered.
     */
    override val preInitializeStatus: Boolean = false

    override fun preInitialize(context: Context, config: ErrorReportConfig) = Unit

    override fun initialize(context: Context) = Unit

    override fun postInitialize(context: Context?) = Unit

    override fun setUserId(userId: String) = Unit

    override fun reportError(throwable: Throwable, extraInfo: Map<String, String>?) = Unit

    override fun reportCustomEvent(eventName: String, data: Map<String, Any?>?) = Unit

    override fun setJavascriptMonitor(webView: WebView, flag: Boolean) = Unit
}
