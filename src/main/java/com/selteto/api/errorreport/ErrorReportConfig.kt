package com.selteto.api.errorreport

/**
 * 主 SDK 暴露给错误上报 runtime 的公共配置结构。
 *
 * 此处仅声明 CrashSight 所需的字段。
 */
data class ErrorReportConfig(
    var appId: String = "",
    var isDev: Boolean = false,
    var isOverseas: Boolean = false,
    var crashSightId: String = "",
    var crashSightKey: String = ""
)
