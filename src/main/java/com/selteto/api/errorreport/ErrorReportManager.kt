/*
 * Routes every error-reporting call to one replaceable runtime, starting with the no-op one. Each
 * public method first makes a single reflective attempt to run an installer, and if that fails the
 * no-op runtime stays. preInitialize and initialize cache the context, the config and a flag, so
 * registerRuntime can replay those stages on a runtime that arrives late; other calls are not
 * cached.
 */
package com.selteto.api.errorreport

import android.content.Context
import android.webkit.WebView
import com.selteto.common.util.log.SDKLog

/**
 * 错误上报门面转发器。
 *
 * 主 SDK 外部统一通过 ErrorReportManager 访问错误上报能力，
 * 调用会转发给当前注册的 [ErrorReportRuntime]。
 */
object ErrorReportManager {
    private const val TAG = "ErrorReportManager"
    /**
     * Loaded by name, so the runtime module may be absent; its zero-argument install method is
     * invoked with a null receiver.
     */
    private const val RUNTIME_INSTALLER_CLASS = "com.selteto.errorreport.runtime.ErrorReportRuntimeInstaller"
    private const val RUNTIME_INSTALLER_METHOD = "install"

    private val runtimeLock = Any()
    private var runtime: ErrorReportRuntime = NoOpErrorReportRuntime

    // 缓存最近一次的 context 与配置，以便 runtime 稍后注册时补齐初始化。
    private var appContext: Context? = null
    private var config: ErrorReportConfig? = null

    // 记录两类初始化请求的“是否发生过”，用于 runtime 晚注册时重放对应阶段。
    private var preInitializeRequested = false
    /**
     * Set even when initialize is skipped for lack of a config, so a later registerRuntime still
     * replays it.
     */
    private var initializeRequested = false
    /**
     * Set before installing, so a failing installer is tried only once.
     */
    private var runtimeInstallAttempted = false

    /**
     * 返回当前 runtime 的预初始化状态。
     */
    @JvmStatic
    fun getPreInitializeStatus(): Boolean {
        ensureRuntimeInstalled()
        return runtime.preInitializeStatus
    }

    /**
     * 立即缓存配置并转发预初始化请求。
     *
     * 若 runtime 尚未注册，这里不会丢弃请求，而是先记录状态，等 runtime 注册后补初始化。
     */
    @JvmStatic
    fun preInitialize(context: Context, config: ErrorReportConfig) {
        // Installing before caching means a runtime registered during this first install sees no
        // config and is not preInitialized twice.
        ensureRuntimeInstalled()
        val appContext = context.applicationContext
        this.appContext = appContext
        this.config = config
        preInitializeRequested = true
        SDKLog.d(
            TAG,
            "preInitialize: runtime=${runtime.javaClass.simpleName}, appId=${config.appId}, " +
                "hasCrashSightId=${config.crashSightId.isNotBlank()}, isDev=${config.isDev}, " +
                "isOverseas=${config.isOverseas}"
        )
        // With the no-op runtime this does nothing; registerRuntime replays it later from the
        // cached values.
        runtime.preInitialize(appContext!!, config)
        SDKLog.d(TAG, "preInitialize: preInitStatus=${runtime.preInitializeStatus}")
    }

    /**
     * 转发错误上报 runtime 的完整初始化。
     *
     * 如果调用方先调用 `initialize` 而未先调用 `preInitialize`，这里会记录状态但跳过真实初始化。
     */
    @JvmStatic
    fun initialize(context: Context) {
        ensureRuntimeInstalled()
        val appContext = context.applicationContext
        this.appContext = appContext
        initializeRequested = true
        // Example: calling initialize and then preInitialize with no runtime yet leaves both flags
        // set, and a later registerRuntime runs both stages in order.
        if (config == null) {
            SDKLog.d(TAG, "initialize skipped because preInitialize was not called")
            return
        }
        SDKLog.d(
            TAG,
            "initialize: runtime=${runtime.javaClass.simpleName}, preInitRequested=$preInitializeRequested, " +
            "preInitStatus=${runtime.preInitializeStatus}"
        )
        runtime.initialize(appContext!!)
    }

    /**
     * 转发 postInitialize 调用。
     */
    @JvmStatic
    fun postInitialize(context: Context?) {
        ensureRuntimeInstalled()
        // A null context stays null; this stage is not replayed.
        runtime.postInitialize(context?.applicationContext)
    }

    /**
     * 透传用户 ID。
     */
    @JvmStatic
    fun setUserId(userId: String) {
        ensureRuntimeInstalled()
        runtime.setUserId(userId)
    }

    /**
     * 透传 Java 异常上报能力。
     */
    @JvmStatic
    fun reportError(throwable: Throwable, extraInfo: Map<String, String>? = null) {
        ensureRuntimeInstalled()
        runtime.reportError(throwable, extraInfo)
    }

    /**
     * 透传自定义埋点上报能力。
     */
    @JvmStatic
    fun reportCustomEvent(eventName: String, data: Map<String, Any?>? = null) {
        ensureRuntimeInstalled()
        runtime.reportCustomEvent(eventName, data)
    }

    /**
     * 透传 WebView JavaScript 监听开关。
     */
    @JvmStatic
    fun setJavascriptMonitor(webView: WebView, flag: Boolean) {
        ensureRuntimeInstalled()
        runtime.setJavascriptMonitor(webView, flag)
    }

    /**
     * 注册实际 runtime，并在必要时补齐晚于 preInitialize/initialize 的生命周期初始化。
     */
    @JvmStatic
    fun registerRuntime(runtime: ErrorReportRuntime) {
        synchronized(runtimeLock) {
            // Calls already sent to the previous runtime, such as setUserId, are not replayed.
            this.runtime = runtime
            val cachedContext = appContext
            val cachedConfig = config
            SDKLog.d(TAG, "registerRuntime: runtime=${runtime::class.java.name}")
            // Replays preInitialize before initialize, and only when a context and a config are
            // both cached.
            if (cachedContext != null && cachedConfig != null && preInitializeRequested) {
                runtime.preInitialize(cachedContext, cachedConfig)
            }
            if (cachedContext != null && cachedConfig != null && initializeRequested) {
                runtime.initialize(cachedContext)
            }
        }
    }

    private fun ensureRuntimeInstalled() {
        if (runtimeInstallAttempted) return
        // Rechecked under the lock so concurrent first calls run the installer once; the lock is
        // reentrant, so a registerRuntime call made from install on this thread proceeds.
        synchronized(runtimeLock) {
            if (runtimeInstallAttempted) return
            runtimeInstallAttempted = true
            tryInstallRuntime()
        }
    }

    private fun tryInstallRuntime() {
        runCatching {
            val installer = Class.forName(RUNTIME_INSTALLER_CLASS)
            val method = installer.getDeclaredMethod(RUNTIME_INSTALLER_METHOD)
            // Method.invoke wraps errors from install in InvocationTargetException, hence the
            // cause check below.
            method.invoke(null)
            SDKLog.d(TAG, "install error report runtime success")
        }.onFailure { throwable ->
            when {
                throwable is ClassNotFoundException -> {
                    SDKLog.d(TAG, "error report runtime not found, keeping no-op runtime")
                }
                throwable.cause is ClassNotFoundException -> {
                    SDKLog.d(TAG, "error report runtime dependency not found, keeping no-op runtime")
                }
                else -> {
                    // Other failures, such as a missing install method, are logged and the no-op
                    // runtime remains.
                    SDKLog.w(TAG, "install error report runtime failed", throwable)
                }
            }
        }
    }
}
