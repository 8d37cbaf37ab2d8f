package com.selteto.errorreport

/**
 * The feature-side error report config: a field-for-field copy of the public
 * com.selteto.api.errorreport.ErrorReportConfig (see FeatureErrorReportRuntimeKt).
 */
data class ErrorReportConfig(
    var appId: String = "",
    var isDev: Boolean = false,
    var isOverseas: Boolean = false,
    var crashSightId: String = "",
    var crashSightKey: String = ""
)
