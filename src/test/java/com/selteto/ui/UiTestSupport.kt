package com.selteto.ui

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.selteto.common.Common
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Test helpers: run the main looper, read the toasts, tap a link in a text. */
object UiTestSupport {

    /** Runs the main looper for some virtual time (layout passes, posted work, Compose frames). */
    fun settle(millis: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Texts of the toasts ToastUtils stacked over the activity (or over the SDK's current activity, which
     * can be one of an earlier test in this process), then of the latest system toast.
     */
    fun toastTexts(activity: Activity?): List<String> {
        val texts = mutableListOf<String>()
        val current = runCatching { Common.get().activityManager.getValidActivity(null) }.getOrNull()
        setOfNotNull(activity, current).forEach { a -> a.window?.decorView?.let { collect(it, texts) } }
        ShadowToast.getLatestToast()?.view?.let { collect(it, texts) }
        return texts
    }

    private fun collect(view: View, out: MutableList<String>) {
        if (view.id == com.selteto.common.R.id.zhuzi_game_sdk_toast_tv && view is TextView) {
            out += view.text.toString()
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) collect(view.getChildAt(i), out)
        }
    }

    /** Taps the link whose text is [linkText] in [textView]. */
    fun tapLink(textView: TextView, linkText: String) {
        val text = textView.text as Spanned
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).first {
            text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == linkText
        }
        span.onClick(textView)
    }

    fun <T : View> findView(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) findView(root.getChildAt(i), type)?.let { return it }
        }
        return null
    }
}
