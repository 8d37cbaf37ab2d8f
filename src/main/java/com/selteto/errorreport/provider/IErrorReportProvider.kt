/*
 * Contract for an error-report backend: three setup steps, preInitialize, initialize and
 * postInitialize, plus calls that pass on the user id, errors, WebView monitoring and custom
 * events.
 */
package com.selteto.errorreport.provider

import android.content.Context
import android.webkit.WebView

import com.selteto.errorreport.ErrorReportConfig

internal interface IErrorReportProvider {
    fun preInitialize(context: Context, config: ErrorReportConfig)
    fun initialize(context: Context, config: ErrorReportConfig)
    fun postInitialize(context: Context?)
    fun setUserId(userId: String)
    fun reportError(throwable: Throwable, extraInfo: Map<String, String>? = null)
    fun setJavascriptMonitor(webView: WebView, isRate: Boolean)
    fun reportCustomEvent(eventName: String, data: Map<String, Any>? = null)
}
