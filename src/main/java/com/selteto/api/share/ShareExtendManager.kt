/*
 * Exposes static share entry points for several third-party platforms and forwards each call to
 * the runtime returned by ShareManager.currentRuntime(), which is looked up again on every call.
 * Each wrapper runs that call inside runCatching, so any Throwable, including one thrown by
 * currentRuntime() itself, is logged, reported once through the optional SharedCallback as
 * onFail(-1, reason) and turned into a false return. On success the runtime's own Boolean is
 * returned unchanged. The alias methods add no handling of their own and go through the wrapped
 * methods. The object holds no state besides its log tag.
 */
package com.selteto.api.share

import android.app.Activity
import android.content.Intent
import com.selteto.common.SharedCallback
import com.selteto.common.SharedContent
import com.selteto.common.util.log.SDKLog
import kotlin.jvm.JvmStatic

/**
 * 第三方平台分享交互入口。
 *
 * ## 交互流程
 * 外部调用 -> 失败兜底 -> 统一 [SharedCallback] 回调。
 */
object ShareExtendManager {

    /**
     * Log tag for every warning in this object. Share messages gain a " sharedContent" suffix for
     * the SharedContent overloads, so a log line shows which overload failed.
     */
    private const val TAG = "ShareExtendManager"

    @JvmStatic
    @JvmOverloads
    fun shareToBilibili(
        activity: Activity,
        request: BilibiliShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        // Every wrapper uses this pattern: runCatching captures any Throwable, onFailure logs it
        // and notifies the callback, and getOrDefault(false) yields false on failure or the
        // runtime's result on success. An exception thrown by onFail itself is not caught here and
        // reaches the caller.
        return runCatching {
            ShareManager.currentRuntime().shareToBilibili(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToBilibili failed", it)
            // The reason falls back to the exception's simple class name when its message is null;
            // for example, a bare IllegalStateException() gives onFail(-1,
            // "IllegalStateException"). Every failure caught in this object uses the code -1, so
            // the reason text is the only distinguishing detail.
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Same wrapping as the request overload, but it takes the generic SharedContent and leaves any
     * conversion to the runtime.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToBilibili(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToBilibili(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToBilibili sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Weibo request overload; a failure surfaces as onFail(-1, reason) plus a false return, as in
     * shareToBilibili.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToWeibo(
        activity: Activity,
        request: WeiboShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToWeibo(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToWeibo failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * SharedContent variant for Weibo, logged with the " sharedContent" suffix so it can be told
     * apart from the request overload.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToWeibo(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToWeibo(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToWeibo sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * TapTap request overload with the same catch, log and callback path as the other share
     * methods.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToTapTap(
        activity: Activity,
        request: TapTapShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToTapTap(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToTapTap failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    @JvmStatic
    @JvmOverloads
    fun shareToTapTap(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToTapTap(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToTapTap sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Douyin request overload; the deprecated forwardToDouyin for requests lands here too.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToDouyin(
        activity: Activity,
        request: DouyinShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToDouyin(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToDouyin failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    @JvmStatic
    @JvmOverloads
    fun shareToDouyin(
        activity: Activity,
        sharedContent: SharedContent,
        shareId: String? = null,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            // shareId is handed on exactly as given, including null.
            ShareManager.currentRuntime().shareToDouyin(activity, sharedContent, shareId, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToDouyin sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Deprecated alias that delegates to shareToDouyin, so its failures are logged under the
     * shareToDouyin message rather than under this name.
     */
    @Deprecated("请使用 shareToDouyin。", ReplaceWith("shareToDouyin(activity, request, callback)"))
    @JvmStatic
    @JvmOverloads
    fun forwardToDouyin(
        activity: Activity,
        request: DouyinShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return shareToDouyin(activity, request, callback)
    }

    /**
     * Alias for the SharedContent overload; its parameter order and defaults match, so ReplaceWith
     * can rewrite calls one to one.
     */
    @Deprecated("请使用 shareToDouyin。", ReplaceWith("shareToDouyin(activity, sharedContent, shareId, callback)"))
    @JvmStatic
    @JvmOverloads
    fun forwardToDouyin(
        activity: Activity,
        sharedContent: SharedContent,
        shareId: String? = null,
        callback: SharedCallback? = null,
    ): Boolean {
        return shareToDouyin(activity, sharedContent, shareId, callback)
    }

    /**
     * Passes an Intent delivered back to the activity to the runtime's Douyin handling. The
     * nullable intent is forwarded without a check here, and the Boolean result comes from the
     * runtime.
     */
    @JvmStatic
    @JvmOverloads
    fun handleDouyinIntent(
        activity: Activity,
        intent: Intent?,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().handleDouyinIntent(activity, intent, callback)
        }.onFailure {
            SDKLog.w(TAG, "handleDouyinIntent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Weibo counterpart of handleDouyinIntent, with the same failure path.
     */
    @JvmStatic
    @JvmOverloads
    fun handleWeiboIntent(
        activity: Activity,
        intent: Intent?,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().handleWeiboIntent(activity, intent, callback)
        }.onFailure {
            SDKLog.w(TAG, "handleWeiboIntent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * WechatShareRequest is shared with shareToWechatMoments; the runtime method called, not the
     * request, selects chat versus moments.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToWechat(
        activity: Activity,
        request: WechatShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToWechat(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToWechat failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * SharedContent variant for a WeChat chat share.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToWechat(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToWechat(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToWechat sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Takes the same argument types as shareToWechat and differs only in the runtime method it
     * invokes.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToWechatMoments(
        activity: Activity,
        request: WechatShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToWechatMoments(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToWechatMoments failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    @JvmStatic
    @JvmOverloads
    fun shareToWechatMoments(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToWechatMoments(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToWechatMoments sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Forwards a WeChat result Intent to the runtime; a thrown error becomes onFail(-1, reason)
     * and false.
     */
    @JvmStatic
    @JvmOverloads
    fun handleWechatIntent(
        activity: Activity,
        intent: Intent?,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().handleWechatIntent(activity, intent, callback)
        }.onFailure {
            SDKLog.w(TAG, "handleWechatIntent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * QQShareRequest is also accepted by shareToQzone and shareToQQZone.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToQQ(
        activity: Activity,
        request: QQShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToQQ(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToQQ failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    @JvmStatic
    @JvmOverloads
    fun shareToQQ(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToQQ(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToQQ sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Qzone entry that does the wrapping; both shareToQQZone overloads delegate here.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToQzone(
        activity: Activity,
        request: QQShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToQzone(activity, request, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToQzone failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    @JvmStatic
    @JvmOverloads
    fun shareToQzone(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return runCatching {
            ShareManager.currentRuntime().shareToQzone(activity, sharedContent, callback)
        }.onFailure {
            SDKLog.w(TAG, "shareToQzone sharedContent failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }

    /**
     * Alternate spelling that delegates to shareToQzone. Logging and the callback happen there, so
     * a failure is reported once, under the shareToQzone message.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToQQZone(
        activity: Activity,
        request: QQShareRequest,
        callback: SharedCallback? = null,
    ): Boolean {
        return shareToQzone(activity, request, callback)
    }

    /**
     * SharedContent alias of shareToQzone, with the same single failure report.
     */
    @JvmStatic
    @JvmOverloads
    fun shareToQQZone(
        activity: Activity,
        sharedContent: SharedContent,
        callback: SharedCallback? = null,
    ): Boolean {
        return shareToQzone(activity, sharedContent, callback)
    }

    /**
     * Receives the values from an Activity result and forwards requestCode, resultCode and data
     * unchanged. The runtime decides whether the codes belong to QQ, and its Boolean is returned.
     */
    @JvmStatic
    @JvmOverloads
    fun handleQQActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: SharedCallback? = null,
    ): Boolean {
        // A thrown error here also reaches the callback as onFail(-1, reason), even though the
        // call came from an activity result rather than a share request.
        return runCatching {
            ShareManager.currentRuntime().handleQQActivityResult(activity, requestCode, resultCode, data, callback)
        }.onFailure {
            SDKLog.w(TAG, "handleQQActivityResult failed", it)
            callback?.onFail(-1, it.message ?: it.javaClass.simpleName)
        }.getOrDefault(false)
    }
}
