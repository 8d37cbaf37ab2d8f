/*
 * Defines the calls ErrorReportManager forwards, replayed in the order preInitialize, then
 * initialize. Only preInitialize receives the config, and preInitializeStatus feeds the manager's
 * logging and getPreInitializeStatus.
 */
package com.selteto.api.errorreport

import android.content.Context
import android.webkit.WebView

/**
 * 错误上报 runtime 接口。
 *
 * 默认使用 [NoOpErrorReportRuntime]，真实实现通过 [ErrorReportManager.registerRuntime] 注册后接管。
 */
interface ErrorReportRuntime {
    val preInitializeStatus: Boolean
    fun preInitialize(context: Context, config: ErrorReportConfig)
    fun initialize(context: Context)
    fun postInitialize(context: Context?)
    fun setUserId(userId: String)
    fun reportError(throwable: Throwable, extraInfo: Map<String, String>? = null)
    fun reportCustomEvent(eventName: String, data: Map<String, Any?>? = null)
    fun setJavascriptMonitor(webView: WebView, flag: Boolean)
}
