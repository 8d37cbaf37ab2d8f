/*
 * A full-screen overlay fragment that tells the user about a cooling-off period and offers cancel
 * and reactivate buttons. onChildCreate inflates the layout, fills in the texts and wires both
 * buttons to the same sequence: notify the listener (the field if set, otherwise the one held by
 * FragmentUIManager), clear the manager's listener, then close the fragment. onResume hides the
 * system bars and, after layout, enlarges the root view by its parent's padding so the mask
 * reaches past that padding. rootView is held only between view creation and onDestroyView.
 */
package com.selteto.ui.fragment

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import com.selteto.ui.R
import com.selteto.ui.fragment.base.BambooBaseFragment
import com.selteto.ui.manager.FragmentUIManager

/**
 * 冷却期提醒界面
 */
class CoolingOffPeriodFragment : BambooBaseFragment() {

    /**
     * 冷却期监听接口
     */
    interface OnCoolingOffPeriodListener {
        /**
         * 用户点击了【重新激活】
         */
        fun onReactivate()

        /**
         * 用户点击了【取消】
         */
        fun onCancel()
    }

    /**
     * Kept so onResume can post the mask resize; cleared in onDestroyView so the fragment does not
     * keep a destroyed view alive.
     */
    private var rootView: View? = null

    /**
     * 冷却期监听器（支持直接设置，也支持通过 [FragmentUIManager][com.selteto.ui.manager.FragmentUIManager] 解析）。
     * 若直接设置此字段，则优先使用；否则在用户交互时从 FragmentUIManager 获取。
     */
    var listener: OnCoolingOffPeriodListener? = null

    override fun onChildCreate(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_cooling_off_period, container, false)
        rootView = view
        // A clickable root consumes touches so they do not reach views underneath the overlay.
        view.isClickable = true

        // The title and message come from string resources, while the two button labels are fixed
        // strings.
        view.findViewById<TextView>(R.id.game_sdk_agreement_title)
            .setText(getString(R.string.selteto_ui_cooling_off_period_title))
        view.findViewById<TextView>(R.id.game_sdk_agreement_confirm_tv)
            .setText(getString(R.string.selteto_ui_cooling_off_period_message))
        view.findViewById<TextView>(R.id.game_sdk_agreement_cancel).text = "取消"
        view.findViewById<TextView>(R.id.game_sdk_agreement_confirm).text = "重新激活"

        // The manager's listener is cleared even when the field listener handled the click, so it
        // is not left set after the user chooses; closing comes last, after the callback.
        view.findViewById<TextView>(R.id.game_sdk_agreement_cancel).setOnClickListener {
            (listener ?: FragmentUIManager.getCoolingOffPeriodListener())?.onCancel()
            FragmentUIManager.clearCoolingOffPeriodListener()
            closeFragment()
        }
        view.findViewById<TextView>(R.id.game_sdk_agreement_confirm).setOnClickListener {
            (listener ?: FragmentUIManager.getCoolingOffPeriodListener())?.onReactivate()
            FragmentUIManager.clearCoolingOffPeriodListener()
            closeFragment()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        hideSystemUiForOverlay()
        // post defers the resize until after layout, when the parent's size and padding are known;
        // run directly, the width and height read could still be zero.
        rootView?.post { expandMaskToParentPadding(rootView) }
    }

    override fun onDestroyView() {
        // Dropping the reference here lets the destroyed view be collected while the fragment
        // instance lives on.
        rootView = null
        super.onDestroyView()
    }

    private fun hideSystemUiForOverlay() {
        val window = activity?.window ?: return
        // On API 30 and later, WindowInsetsController hides the bars, and
        // setDecorFitsSystemWindows(false) lets content draw behind them; a swipe shows them only
        // briefly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
        // On API 28 and later, SHORT_EDGES lets the window extend into the display cutout on the
        // short edges, so the overlay is not cut short by a notch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attributes = window.attributes
            attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = attributes
        }
    }

    /**
     * Adds the parent's padding to the view's size and shifts it up and left with negative
     * margins. For example, a 1080×2400 parent with 40 px left and right and 60 px top and bottom
     * padding gives a 1160×2520 view with margins of −40 and −60.
     */
    private fun expandMaskToParentPadding(view: View?) {
        val mask = view ?: return
        val parent = mask.parent as? ViewGroup ?: return
        val left = parent.paddingLeft
        val top = parent.paddingTop
        val right = parent.paddingRight
        val bottom = parent.paddingBottom
        // With no padding there is nothing to cover, so the layout is left untouched.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) return
        // Only MarginLayoutParams carry the margins used here; other layout param types are left
        // alone. Right and bottom margins are not set because the larger size already reaches
        // those sides.
        val layoutParams = mask.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        layoutParams.width = parent.width + left + right
        layoutParams.height = parent.height + top + bottom
        layoutParams.leftMargin = -left
        layoutParams.topMargin = -top
        mask.layoutParams = layoutParams
    }
}
