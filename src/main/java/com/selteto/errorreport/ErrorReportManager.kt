/*
 * Holds one error-report provider, chosen from the config's appId, and forwards lifecycle and
 * reporting calls to it. preInitialize must run first: it stores the config and provider that
 * initialize needs. Until a provider exists, every forwarding method silently does nothing.
 * preInitializeStatus becomes true only when preInitialize found a provider.
 */
package com.selteto.errorreport

import android.content.Context
import android.webkit.WebView

import com.selteto.common.util.log.SDKLog
import com.selteto.errorreport.provider.CrashSightProvider
import com.selteto.errorreport.provider.IErrorReportProvider

internal object ErrorReportManager {
    private val TAG = "ErrorReportManager"
    private var isPreInitialize = false
    val preInitializeStatus: Boolean
        get() = this.isPreInitialize

    private var provider: IErrorReportProvider? = null
    private var config: ErrorReportConfig? = null

    fun preInitialize(context: Context, config: ErrorReportConfig) {
        // A later call replaces both the config and the provider.
        this.config = config
        provider = createProvider(config.appId)

        val applicationId = config.appId
        val providerSimpleName = provider?.javaClass?.simpleName ?: "null"
        // Only whether a CrashSight id is set is logged, never the id itself.
        val hasCrashSightId = !config.crashSightId.isBlank()
        val isDev = config.isDev
        val isOverseas = config.isOverseas
        SDKLog.d(TAG, "preInitialize: appId=$applicationId, provider=$providerSimpleName, hasCrashSightId=$hasCrashSightId, isDev=$isDev, isOverseas=$isOverseas")

        provider?.preInitialize(context, config)
        // Set after the provider's own preInitialize returns, so it shows that a provider was
        // chosen. The provider's own outcome is not checked.
        isPreInitialize = provider != null
        SDKLog.d(TAG, "preInitialize: providerReady=$isPreInitialize")
    }

    fun initialize(context: Context) {
        val currentConfig = config
        val currentProvider = provider
        // Both must come from an earlier preInitialize. Otherwise the failure is logged and
        // initialization is skipped.
        if (currentProvider == null || currentConfig == null) {
            val providerSimpleName = provider?.javaClass?.simpleName ?: "null"
            val hasConfig = currentConfig != null
            SDKLog.d(TAG, "initialize: sdk java init failure, provider=$providerSimpleName, hasConfig=$hasConfig")
            return
        }

        val providerSimpleName = currentProvider.javaClass.simpleName
        SDKLog.d(TAG, "initialize: provider=$providerSimpleName, providerReady=$isPreInitialize")
        provider?.initialize(context, currentConfig)
    }

    fun postInitialize(context: Context?) {
        provider?.postInitialize(context)
    }

    private fun createProvider(applicationId: String?): IErrorReportProvider? {
        // Only the appIds "1010" and "1038" get a provider, both CrashSight. Any other value,
        // including null, leaves reporting disabled.
        val provider = when (applicationId) {
            "1010" -> CrashSightProvider()
            "1038" -> CrashSightProvider()
            else -> null
        }
        if (provider == null) {
            SDKLog.d(TAG, "createProvider: no provider matched for appId=$applicationId")
        }
        return provider
    }

    fun setUserId(userId: String) {
        provider?.setUserId(userId)
    }

    fun reportError(throwable: Throwable, extraInfo: Map<String, String>? = null) {
        provider?.reportError(throwable, extraInfo)
    }

    fun setJavascriptMonitor(webView: WebView, isRate: Boolean) {
        provider?.setJavascriptMonitor(webView, isRate)
    }
}
