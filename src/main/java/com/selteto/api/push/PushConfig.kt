package com.selteto.api.push

/**
 * JvmOverloads lets Java callers omit trailing arguments; tokenUploader defaults to null.
 */
class PushConfig @JvmOverloads constructor(
    /**
     * 应用 appId。mobPushAppKey 为空时，若 appId 形如 MobPush app key，
     * 则作为 mobPushAppKey 的兜底来源。
     */
    var appId: String = "",
    /**
     * true 代表开发测试模式，false 代表生产模式（默认）。
     */
    var isDev: Boolean = false,
    /**
     * MobPush 控制台的 AppKey。
     */
    var mobPushAppKey: String = "",
    /**
     * MobPush AppSecret，同样来自控制台。
     */
    var mobPushAppSecret: String = "",
    var tokenUploader: PushTokenUploader? = null,
)
