/*
 * Base fragment that wraps each subclass's content in a shared FrameLayout shell, keeps that shell
 * drawn above its siblings, and offers helpers to toggle a progress bar and close itself.
 * onCreateView inflates the shell, asks onChildCreate for the content and attaches it. Any
 * throwable raised there goes to onWindowOpenFailed, which logs it and sets a flag that subclasses
 * read through hasWindowOpenFailed. The empty shell is still returned even when the content fails.
 */
package com.selteto.ui.fragment.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.selteto.common.util.log.SDKLog
import com.selteto.ui.R

abstract class BambooBaseFragment : Fragment() {

    companion object {
        private const val TAG = "BambooBaseFragment"
    }

    /**
     * Set in onAttach; reading it before the fragment is attached throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mContext: Context
        protected set

    private var windowOpenFailed = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // its container itself.
        val rootView = inflater.inflate(R.layout.bamboo_core_sdk_base_fragment, container, false) as FrameLayout

        try {
            val childView = onChildCreate(inflater, rootView, savedInstanceState)
            // The subclass receives rootView as its container and may already have attached the
            // child there; adding a view that already has a parent throws IllegalStateException,
            // so only parentless views are added.
            if (childView.parent == null) {
                rootView.addView(childView)
            }
        } catch (throwable: Throwable) {
            // Catching Throwable means a failing subclass leaves the empty shell on screen instead
            // of crashing the host.
            onWindowOpenFailed("create_view", throwable)
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bringViewToFront(view)
    }

    private fun bringViewToFront(view: View) {
        view.alpha = 1f
        view.visibility = View.VISIBLE


        view.bringToFront()
        view.requestLayout()
        view.invalidate()

        // The as? cast yields null when the view is not inside a ViewGroup, and then the parent
        // steps are skipped.
        val parent = view.parent as? ViewGroup
        parent?.let {
            it.bringChildToFront(view)
            it.requestLayout()
            it.invalidate()
        }

        // Raise the view again shortly after, in case other views were added on top meanwhile
        Handler(Looper.getMainLooper()).postDelayed({
            view.bringToFront()
            parent?.bringChildToFront(view)
            view.requestLayout()
            view.invalidate()
        }, 200)
    }

    override fun onResume() {
        super.onResume()
        // Logs the parent and tag to help diagnose which container the fragment ended up in.
        val parent = this.view?.parent
        SDKLog.i(TAG, "onResume: $parent  ${this.view?.tag}")
    }

    abstract fun onChildCreate(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View

    /**
     * Overrides should call super so the failure flag is still set.
     */
    protected open fun onWindowOpenFailed(stage: String, throwable: Throwable?) {
        windowOpenFailed = true
        SDKLog.e(
            TAG,
            "onWindowOpenFailed: fragment=${this::class.java.simpleName}, stage=$stage, error=${throwable?.message}"
        )
        throwable?.let {
            SDKLog.e(TAG, it.message)
        }
    }

    protected fun hasWindowOpenFailed(): Boolean = windowOpenFailed


    fun loadBarVisibility(visibility: Boolean) {
        // The bar is looked up on every call, so the call does nothing before the view exists or
        // when the layout has no view with that id.
        val pb = this.view?.findViewById<ProgressBar>(R.id.bamboo_core_pb)
        if (visibility) pb?.visibility = View.VISIBLE else pb?.visibility = View.GONE
    }

    fun closeFragment() {
        // Inside the Unity proxy activity the fragment is removed directly instead of popping the back stack
        if (mContext is Activity && mContext::class.java.name == "com.mibelix.game.BamBooUnityPlayerProxyActivity") {
            // commitAllowingStateLoss lets the removal go through even after state is saved and
            // needs no back stack entry; every other host pops the parent manager's back stack.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        } else {
            parentFragmentManager.popBackStack()
        }
    }
}
