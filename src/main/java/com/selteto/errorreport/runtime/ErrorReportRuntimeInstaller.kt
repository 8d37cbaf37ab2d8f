/*
 * Registers FeatureErrorReportRuntime with the API-side ErrorReportManager so calls reach this
 * module.
 */
package com.selteto.errorreport.runtime

import com.selteto.api.errorreport.ErrorReportManager

object ErrorReportRuntimeInstaller {
    @JvmStatic
    fun install() {
        ErrorReportManager.registerRuntime(FeatureErrorReportRuntime)
    }
}
