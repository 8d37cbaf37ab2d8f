/*
 * Copies the API config's five fields into the internal config type that ErrorReportManager takes.
 * JvmName gives Java the facade class FeatureErrorReportRuntimeKt.
 */
@file:JvmName("FeatureErrorReportRuntimeKt")

package com.selteto.errorreport.runtime

import com.selteto.api.errorreport.ErrorReportConfig as ApiErrorReportConfig
import com.selteto.errorreport.ErrorReportConfig as LegacyErrorReportConfig

internal fun ApiErrorReportConfig.toLegacyConfig(): LegacyErrorReportConfig {
    return LegacyErrorReportConfig(
        appId = appId,
        isDev = isDev,
        isOverseas = isOverseas,
        crashSightId = crashSightId,
        crashSightKey = crashSightKey
    )
}
