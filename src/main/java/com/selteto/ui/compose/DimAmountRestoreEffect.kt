/*
 * Restores a window's dim amount when a Compose DisposableEffect is disposed; a null saved value
 * or window leaves the window untouched.
 */
package com.selteto.ui.compose

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

internal class DimAmountRestoreEffect(
    private val originalDimAmount: Float?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        if (originalDimAmount != null) {
            window?.setDimAmount(originalDimAmount)
        }
    }
}
