/*
 * Routes host share calls to a replaceable ShareRuntime, which starts as a no-op implementation.
 * The first call to `share` or `currentRuntime` tries once to run an optional installer class by
 * reflection, and a failed attempt is not retried. `registerRuntime` swaps in the runtime at any
 * time. Exceptions thrown by the runtime are passed to the callback as failures and counted as
 * handled.
 */
package com.selteto.api.share

import android.app.Activity
import com.selteto.common.SharedCallback
import com.selteto.common.SharedContent
import com.selteto.common.util.log.SDKLog

/** 分享入口管理器。 侧加载的分享运行时可通过 [registerRuntime] 注入实现。 */
object ShareManager {

  private const val TAG = "ShareManager"
  private const val RUNTIME_INSTALLER_CLASS = "com.selteto.share.runtime.ShareRuntimeInstaller"
  private const val RUNTIME_INSTALLER_METHOD = "install"

  private val runtimeLock = Any()
  /**
   * Guarded by runtimeLock, and it limits the installer to a single attempt.
   */
  private var runtimeInstallAttempted = false
  /**
   * Read without the lock as a fast path once installation has finished.
   */
  @Volatile private var runtimeInstalled = false

  /**
   * Volatile, so `share` sees the most recently registered runtime without taking the lock.
   */
  @Volatile private var runtime: ShareRuntime = NoOpShareRuntime

  /**
   * 发起分享。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 当前运行时是否已处理本次分享调用；运行时抛出异常时已回调失败，返回 true。
   */
  @JvmStatic
  fun share(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean {
    ensureRuntimeInstalled()
    return runCatching { runtime.share(activity, sharedContent, callback) }
        .onFailure { error ->
          SDKLog.w(TAG, "share failed", error)
          // A failure with no message reports its simple class name, for example
          // "NullPointerException".
          callback?.onFail(-1, error.message ?: error.javaClass.simpleName)
        }
        .getOrDefault(true)
        .also { handled ->
          SDKLog.d(TAG, "share: type=${sharedContent.sharedType}, handled=$handled")
        }
  }

  @JvmStatic
  fun registerRuntime(runtime: ShareRuntime) {
    // Registering here does not stop the installer from being attempted on the first share.
    synchronized(runtimeLock) {
      this.runtime = runtime
      SDKLog.d(TAG, "registerRuntime: runtime=${runtime::class.java.name}")
    }
  }

  internal fun currentRuntime(): ShareRuntime {
    ensureRuntimeInstalled()
    return runtime
  }

  private fun ensureRuntimeInstalled() {
    if (runtimeInstalled) {
      return
    }

    synchronized(runtimeLock) {
      // The monitor is reentrant and the flag is set before installing. A nested call from the
      // same thread during installation therefore returns instead of running the installer again.
      if (runtimeInstallAttempted) {
        return
      }
      runtimeInstallAttempted = true
      tryInstallRuntime()
      // Set even after a failed install, because tryInstallRuntime handles its own errors.
      runtimeInstalled = true
    }
  }

  /** 通过反射调用可选的运行时安装器；缺少该类时保留空实现。 */
  private fun tryInstallRuntime() {
    runCatching {
          Class.forName(RUNTIME_INSTALLER_CLASS)
              .getDeclaredMethod(RUNTIME_INSTALLER_METHOD)
              .invoke(null)
        }
        .onFailure { error ->
          when {
            // Checking the cause also catches a ClassNotFoundException that arrives wrapped inside
            // another exception.
            error is ClassNotFoundException || error.cause is ClassNotFoundException ->
                SDKLog.d(TAG, "share runtime not found, keeping no-op runtime")
            else -> SDKLog.w(TAG, "install share runtime failed", error)
          }
        }
  }
}
