package com.selteto.api.share

import android.app.Activity
import android.content.Intent
import com.selteto.common.SharedCallback
import com.selteto.common.SharedContent

/** Host API 分享入口到分享实现的扩展点。 */
interface ShareRuntime {

  /**
   * 分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun share(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean

  /**
   * 微信好友分享。
   *
   * @param activity Host API Activity。
   * @param request 微信统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToWechat(activity: Activity, request: WechatShareRequest, callback: SharedCallback?): Boolean =
      false

  /**
   * 微信好友分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToWechat(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * 微信朋友圈分享。
   *
   * @param activity Host API Activity。
   * @param request 微信统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToWechatMoments(
    activity: Activity,
    request: WechatShareRequest,
    callback: SharedCallback?,
  ): Boolean = false

  /**
   * 微信朋友圈分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToWechatMoments(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * QQ 好友分享。
   *
   * @param activity Host API Activity。
   * @param request QQ 统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToQQ(activity: Activity, request: QQShareRequest, callback: SharedCallback?): Boolean =
      false

  /**
   * QQ 空间分享。
   *
   * @param activity Host API Activity。
   * @param request QQ 统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToQzone(activity: Activity, request: QQShareRequest, callback: SharedCallback?): Boolean =
      false

  /**
   * QQ 分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToQQ(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * QQ 空间分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToQzone(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * 微博分享。
   *
   * @param activity Host API Activity。
   * @param request 微博统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToWeibo(activity: Activity, request: WeiboShareRequest, callback: SharedCallback?): Boolean =
      false

  /**
   * 微博分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToWeibo(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * Bilibili 分享。
   *
   * @param activity Host API Activity。
   * @param request Bilibili 统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToBilibili(
    activity: Activity,
    request: BilibiliShareRequest,
    callback: SharedCallback?,
  ): Boolean = false

  /**
   * Bilibili 分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToBilibili(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * 抖音分享。
   *
   * @param activity Host API Activity。
   * @param request 抖音统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToDouyin(activity: Activity, request: DouyinShareRequest, callback: SharedCallback?): Boolean =
      false

  /**
   * 抖音分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param shareId 分享链路 ID。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToDouyin(
    activity: Activity,
    sharedContent: SharedContent,
    shareId: String?,
    callback: SharedCallback?,
  ): Boolean = false

  /**
   * TapTap 分享。
   *
   * @param activity Host API Activity。
   * @param request TapTap 统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToTapTap(activity: Activity, request: TapTapShareRequest, callback: SharedCallback?): Boolean =
      false

  /**
   * TapTap 分享统一数据模型。
   *
   * @param activity Host API Activity。
   * @param sharedContent 统一分享模型。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   */
  fun shareToTapTap(activity: Activity, sharedContent: SharedContent, callback: SharedCallback?): Boolean =
      false

  /**
   * 抖音分享链路回传。
   *
   * @param activity Host API Activity。
   * @param intent 抖音返回的 Intent。
   * @param callback 宿主回调。
   * @return 是否已处理本次回传。
   */
  fun handleDouyinIntent(activity: Activity, intent: Intent?, callback: SharedCallback?): Boolean =
    false

  /**
   * 微博分享链路回传。
   *
   * @param activity Host API Activity。
   * @param intent 微博返回的 Intent。
   * @param callback 宿主回调。
   * @return 是否已处理本次回传。
   */
  fun handleWeiboIntent(activity: Activity, intent: Intent?, callback: SharedCallback?): Boolean =
    false

  /**
   * 微信分享链路回传。
   *
   * @param activity Host API Activity。
   * @param intent 微信返回的 Intent。
   * @param callback 宿主回调。
   * @return 是否已处理本次回传。
   */
  fun handleWechatIntent(activity: Activity, intent: Intent?, callback: SharedCallback?): Boolean =
    false

  /**
   * QQ 分享链路回传。
   *
   * @param activity Host API Activity。
   * @param requestCode Android Activity requestCode。
   * @param resultCode Android Activity resultCode。
   * @param data QQ SDK 返回的 Intent。
   * @param callback 宿主回调。
   * @return 是否已处理本次回传。
   */
  fun handleQQActivityResult(
    activity: Activity,
    requestCode: Int,
    resultCode: Int,
    data: Intent?,
    callback: SharedCallback?,
  ): Boolean = false

  /**
   * 抖音分享。
   *
   * @param activity Host API Activity。
   * @param request 抖音统一分享请求。
   * @param callback 宿主回调。
   * @return 是否已处理本次分享调用。
   * @deprecated 请使用 shareToDouyin(Activity, DouyinShareRequest, SharedCallback?)。
   */
  @Deprecated(message = "请使用 shareToDouyin")
  fun forwardToDouyin(
    activity: Activity,
    request: DouyinShareRequest,
    callback: SharedCallback?,
  ): Boolean = shareToDouyin(activity, request, callback)

  /**
   * 抖音分享。
   *
   * @deprecated 请使用 shareToDouyin(Activity, SharedContent, String?, SharedCallback?)。
   */
  @Deprecated(message = "请使用 shareToDouyin")
  fun forwardToDouyin(
    activity: Activity,
    sharedContent: SharedContent,
    shareId: String?,
    callback: SharedCallback?,
  ): Boolean = shareToDouyin(activity, sharedContent, shareId, callback)
}
