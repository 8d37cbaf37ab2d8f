/*
 * Connects a pluggable PushRuntime to the host app's listener and token uploader. On first use,
 * most entry points try to load a runtime installer by reflection; if that fails, the runtime
 * stays NoOpPushRuntime. A token can come from the runtime (pulled in syncToken during initialize
 * or registerRuntime) or from onTokenReceived. Either way it is cached, passed to the listener,
 * and uploaded once per distinct value. Every local-notification overload goes through
 * showLocalNotificationInternal, which checks the notification permission before handing the
 * request to the runtime. Only the runtime install and registerRuntime are guarded by runtimeLock.
 */
package com.selteto.api.push

import android.content.Context
import android.os.Bundle
import com.selteto.common.permission.PermissionHelper
import com.selteto.common.util.log.SDKLog
import kotlin.jvm.JvmStatic

/**
 * 推送能力统一入口。
 *
 * 接入方通过 PushConfig + PushListener 交互。
 * 具体推送 runtime 通过 PushRuntime 注入，默认 no-op。
 */
public object PushManager {
    private const val TAG = "PushManager"
    /**
     * The installer is found by this name and its no-argument static method is invoked. When the
     * class is absent, ClassNotFoundException is caught and the no-op runtime is kept.
     */
    private const val RUNTIME_INSTALLER_CLASS = "com.selteto.push.runtime.PushRuntimeInstaller"
    private const val RUNTIME_INSTALLER_METHOD = "install"
    private const val DEFAULT_LOCAL_NOTIFICATION_TITLE = "本地通知测试"
    private const val DEFAULT_LOCAL_NOTIFICATION_MESSAGE = "如果你看到了这条通知，说明 MobPush 本地通知能力正常。"

    /**
     * JVM monitors are reentrant, so a registerRuntime call made on the same thread while holding
     * this lock during install does not block.
     */
    private val runtimeLock = Any()

    private var listener: PushListener? = null
    private var config: PushConfig? = null
    private var appContext: Context? = null
    private var cachedToken: String? = null
    /**
     * Holds tokens that the uploader accepted without throwing. A failed upload is not recorded,
     * so the same token is tried again the next time it arrives.
     */
    private val uploadedTokens = linkedSetOf<String>()

    private var runtime: PushRuntime = NoOpPushRuntime
    /**
     * Set to true before the attempt, so install runs at most once even if it fails. The volatile
     * completion flag lets later calls skip the lock.
     */
    private var runtimeInstallAttempted = false
    @Volatile
    private var runtimeInstallCompleted = false

    /**
     * 初始化推送配置。
     */
    @JvmStatic
    public fun initialize(context: Context, config: PushConfig) {
        // Install happens before runtime is read, so a runtime registered by the installer
        // receives this initialize call.
        ensureRuntimeInstalled()
        appContext = context.applicationContext
        this.config = config
        SDKLog.d(
            TAG,
            "initialize: runtime=${runtime::class.java.simpleName}, hasAppKey=${config.resolvedMobPushAppKey().isNotBlank()}"
        )
        runtime.initialize(context.applicationContext, config)
        // If the runtime already holds a token, it is delivered now. A listener set later still
        // gets it through setListener's replay.
        syncToken(context)
    }

    /**
     * 注册推送事件监听，已有缓存 token 时立即回调。
     */
    @JvmStatic
    public fun setListener(listener: PushListener?) {
        ensureRuntimeInstalled()
        this.listener = listener
        SDKLog.d(TAG, "setListener: listener=${listener?.javaClass?.name ?: "null"}")
        // Only non-blank tokens are ever cached, so a listener registered after the token arrived
        // still gets it once here.
        cachedToken
            ?.takeIf { it.isNotEmpty() }
            ?.also {
                SDKLog.d(TAG, "setListener: dispatch cached token=${maskToken(it)}")
                listener?.onPushToken(it)
            }
    }

    /**
     * 接收 push token。
     */
    @JvmStatic
    public fun onTokenReceived(context: Context, token: String?) {
        // The context is stored before the blank check, so even a rejected call enables the
        // no-argument showTestLocalNotification.
        appContext = context.applicationContext
        ensureRuntimeInstalled()
        if (token.isNullOrBlank()) {
            SDKLog.w(TAG, "onTokenReceived: token is blank")
            return
        }
        // The listener is notified on every call, even when the token repeats. Only the upload is
        // deduplicated.
        cachedToken = token
        SDKLog.d(TAG, "onTokenReceived: token=${maskToken(token)}")
        listener?.onPushToken(token)
        uploadTokenIfNeeded(token)
    }

    /**
     * 接收通知数据并转发给监听。
     */
    @JvmStatic
    public fun onNotificationData(notifyId: Int, bundle: Bundle) {
        ensureRuntimeInstalled()
        SDKLog.d(TAG, "onNotificationData: notifyId=$notifyId, payload=${bundle.toDebugString()}")
        listener?.onNotificationData(notifyId, bundle)
    }

    /**
     * 获取当前缓存的 token。
     */
    @JvmStatic
    public fun currentToken(): String? {
        ensureRuntimeInstalled()
        // Returns the cached value only. The runtime is not queried here; that happens in
        // syncToken.
        SDKLog.d(TAG, "currentToken: token=${maskToken(cachedToken)}")
        return cachedToken
    }

    /**
     * 发送一条当前 App 内的测试本地通知。
     */
    @JvmStatic
    public fun showTestLocalNotification(): Boolean {
        // appContext is set by initialize, onTokenReceived or any earlier local-notification call
        // that passes a Context.
        val context = appContext
        if (context == null) {
            SDKLog.w(TAG, "showTestLocalNotification: appContext is null, call initialize() first or use Context overload")
            return false
        }
        // Uses the overload's defaults: a time-based id, no delay, no extras and no callback.
        return showTestLocalNotification(context)
    }

    /**
     * 发送一条测试本地通知。
     */
    @JvmStatic
    @JvmOverloads
    public fun showTestLocalNotification(
        context: Context,
        notifyId: Long = generateLocalNotificationId(),
        delayMillis: Long = 0L,
        extras: String? = null,
    ): Boolean =
        showLocalNotificationInternal(
            context = context,
            title = DEFAULT_LOCAL_NOTIFICATION_TITLE,
            message = DEFAULT_LOCAL_NOTIFICATION_MESSAGE,
            notifyId = notifyId,
            delayMillis = delayMillis,
            extras = extras,
            callback = null,
        )

    /**
     * 发送一条测试本地通知，并通过回调返回是否创建成功。
     */
    @JvmStatic
    public fun showTestLocalNotification(
        context: Context,
        notifyId: Long,
        delayMillis: Long,
        extras: String?,
        callback: PushLocalNotificationCallback,
    ): Boolean =
        showLocalNotificationInternal(
            context = context,
            title = DEFAULT_LOCAL_NOTIFICATION_TITLE,
            message = DEFAULT_LOCAL_NOTIFICATION_MESSAGE,
            notifyId = notifyId,
            delayMillis = delayMillis,
            extras = extras,
            callback = callback,
        )

    /**
     * 创建一条本地通知，默认使用当前时间戳作为 notifyId。
     */
    @JvmStatic
    @JvmOverloads
    public fun showLocalNotification(
        context: Context,
        title: String = DEFAULT_LOCAL_NOTIFICATION_TITLE,
        message: String = DEFAULT_LOCAL_NOTIFICATION_MESSAGE,
        notifyId: Long = generateLocalNotificationId(),
        delayMillis: Long = 0L,
        extras: String? = null,
    ): Boolean =
        showLocalNotificationInternal(
            context = context,
            title = title,
            message = message,
            notifyId = notifyId,
            delayMillis = delayMillis,
            extras = extras,
            callback = null,
        )

    /**
     * 创建一条本地通知，并通过回调返回是否创建成功。
     */
    @JvmStatic
    public fun showLocalNotification(
        context: Context,
        title: String,
        message: String,
        notifyId: Long,
        delayMillis: Long,
        extras: String?,
        callback: PushLocalNotificationCallback,
    ): Boolean =
        showLocalNotificationInternal(
            context = context,
            title = title,
            message = message,
            notifyId = notifyId,
            delayMillis = delayMillis,
            extras = extras,
            callback = callback,
        )

    /**
     * 运行时动态注册真实推送 runtime。
     */
    @JvmStatic
    public fun registerRuntime(runtime: PushRuntime) {
        // If initialize already stored a context and config, the new runtime is initialized and
        // its token synced at once. Otherwise a later initialize does both.
        synchronized(runtimeLock) {
            this.runtime = runtime
            val context = appContext
            val config = config
            SDKLog.d(TAG, "registerRuntime: runtime=${runtime::class.java.name}")
            if (context != null && config != null) {
                runtime.initialize(context, config)
                syncToken(context)
            }
        }
    }

    private fun ensureRuntimeInstalled() {
        // Fast path with no locking once the install step has finished.
        if (runtimeInstallCompleted) {
            return
        }
        synchronized(runtimeLock) {
            // A thread that waited for the lock returns here after the first thread has finished
            // the attempt.
            if (runtimeInstallAttempted) {
                return
            }
            runtimeInstallAttempted = true
            tryInstallRuntime()
            // Marked complete even after a failed install, because tryInstallRuntime swallows
            // every error.
            runtimeInstallCompleted = true
        }
    }

    private fun tryInstallRuntime() {
        // runCatching catches any Throwable from the lookup or the invoke. invoke(null) requires
        // the method to be static.
        runCatching {
            val installer = Class.forName(RUNTIME_INSTALLER_CLASS)
            installer.getDeclaredMethod(RUNTIME_INSTALLER_METHOD).invoke(null)
        }.onFailure { error ->
            when (error) {
                is ClassNotFoundException -> {
                    SDKLog.d(TAG, "push runtime not found, keeping no-op runtime")
                }

                else -> {
                    // Method.invoke wraps exceptions thrown inside install in
                    // InvocationTargetException. A ClassNotFoundException cause therefore means a
                    // missing dependency of the runtime, which is logged at debug level rather
                    // than warned.
                    if (error.cause is ClassNotFoundException) {
                        SDKLog.d(TAG, "push runtime dependency not found, keeping no-op runtime")
                    } else {
                        SDKLog.w(TAG, "install push runtime failed", error)
                    }
                }
            }
        }
    }

    private fun syncToken(context: Context) {
        val token = runtime.currentToken(context.applicationContext)
        // A blank runtime token leaves any existing cachedToken unchanged.
        if (token.isNullOrBlank()) {
            SDKLog.d(TAG, "syncToken: runtime token is empty")
            return
        }
        cachedToken = token
        SDKLog.d(TAG, "syncToken: token=${maskToken(token)}")
        listener?.onPushToken(token)
        uploadTokenIfNeeded(token)
    }

    private fun uploadTokenIfNeeded(token: String?) {
        // Null, empty and already-uploaded tokens are skipped. Blank tokens are filtered out
        // earlier by the callers.
        if (token.isNullOrEmpty() || token in uploadedTokens) {
            return
        }
        // Without an uploader nothing is recorded. A later initialize with a config that has an
        // uploader will upload the token through syncToken.
        val uploader = config?.tokenUploader ?: return
        runCatching {
            uploader.upload(token)
            // Recorded only after upload returns normally. A thrown error skips this line and is
            // logged, leaving the token eligible for retry.
            uploadedTokens.add(token)
            SDKLog.d(TAG, "uploadTokenIfNeeded: uploaded token=${maskToken(token)}")
        }.onFailure { error ->
            SDKLog.w(TAG, "upload push token failed", error)
        }
    }

    private fun showLocalNotificationInternal(
        context: Context,
        title: String,
        message: String,
        notifyId: Long,
        delayMillis: Long,
        extras: String?,
        callback: PushLocalNotificationCallback?,
    ): Boolean {
        ensureRuntimeInstalled()
        val applicationContext = context.applicationContext
        // Records the context as a side effect, enabling the no-argument test overload afterwards.
        appContext = applicationContext

        // Code -2 marks a permission failure, distinct from the -1 that PushRuntime's default
        // callback overload reports for a rejected request.
        if (!canPostNotifications(applicationContext)) {
            SDKLog.w(TAG, "showLocalNotification: POST_NOTIFICATIONS permission denied")
            callback?.onResult(
                PushLocalNotificationResult(
                    success = false,
                    code = -2,
                    message = "POST_NOTIFICATIONS permission denied",
                ),
            )
            return false
        }

        // Calls the runtime's callback overload. Its default implementation invokes the callback
        // only on failure.
        return runtime.showLocalNotification(
            context = applicationContext,
            notifyId = notifyId,
            title = title,
            message = message,
            delayMillis = delayMillis,
            extras = extras,
            callback = callback,
        )
    }

    private fun canPostNotifications(context: Context): Boolean = PermissionHelper.hasNotificationPermission(context)

    /**
     * Uses the current epoch milliseconds, kept at 1 or above even if the clock reads 0 or
     * earlier.
     */
    private fun generateLocalNotificationId(): Long = System.currentTimeMillis().coerceAtLeast(1L)

    private fun maskToken(token: String?): String {
        if (token.isNullOrBlank()) {
            return "null"
        }
        // For example, "abcdefghij" (10 chars) logs as "abcd...ghij(10)". Tokens of 8 chars or
        // fewer are logged in full.
        return if (token.length > 8) {
            "${token.take(4)}...${token.takeLast(4)}(${token.length})"
        } else {
            token
        }
    }

    private fun Bundle.toDebugString(): String {
        if (isEmpty) {
            return "{}"
        }
        // For example, a bundle with keys a=1 and b=2 becomes "{a=1, b=2}", using joinToString's
        // default ", " separator.
        return keySet().joinToString(prefix = "{", postfix = "}") { key ->
            "$key=${get(key)}"
        }
    }
}
