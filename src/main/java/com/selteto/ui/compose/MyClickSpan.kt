/*
 * A ClickableSpan for links in text that draws in a fixed colour without an underline and, when
 * tapped, hands its url and title to the supplied callback.
 */
package com.selteto.ui.compose

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class MyClickSpan(
    private val url: String,
    private val title: String,
    private val onUrlClick: (url: String, title: String) -> Unit
) : ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        ds.color = Color.parseColor("#D7FFA8") // 自定义颜色
    }

    override fun onClick(widget: View) {
        onUrlClick(url, title)
    }
}
