package com.selteto.common.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.TypedValue
import androidx.annotation.DimenRes

object SystemViewUtil {

    /**
     * 从 Context 中找到所属的 Activity，逐层拆开 ContextWrapper；找不到时返回 null
     */
    fun findActivity(context: Context?): Activity? {
        var current = context
        // The depth limit guards against a wrapper chain that loops back on itself.
        var depth = 0
        while (current != null && depth < 20) {
            if (current is Activity) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext
            depth++
        }
        return null
    }

    /**
     * 读取 dimen 资源的 sp 数值，如 "12sp" 返回 12f，可直接用于 setTextSize(COMPLEX_UNIT_SP, …)。
     * 资源不是 sp 单位时，按当前字体缩放把像素值换算成 sp。
     */
    fun getDimenSpValue(context: Context, @DimenRes dimenRes: Int): Float {
        val resources = context.resources
        val typedValue = TypedValue()
        resources.getValue(dimenRes, typedValue, true)
        if (typedValue.type == TypedValue.TYPE_DIMENSION &&
            typedValue.complexUnit == TypedValue.COMPLEX_UNIT_SP
        ) {
            // Declared in sp: the number as written, independent of the user's font scale.
            return TypedValue.complexToFloat(typedValue.data)
        }
        val px = resources.getDimension(dimenRes)
        val metrics = resources.displayMetrics
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // API 34 scales large fonts non-linearly, so the inverse needs the platform helper.
            TypedValue.deriveDimension(TypedValue.COMPLEX_UNIT_SP, px, metrics)
        } else {
            @Suppress("DEPRECATION")
            px / metrics.scaledDensity
        }
    }
}
