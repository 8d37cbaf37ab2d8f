/*
 * Base fragment for Compose screens that hosts the subclass's ComposeContent in a ComposeView
 * built in onCreateView. Once the view exists, it is pushed above its siblings both in elevation
 * and in drawing order.
 */
package com.selteto.ui.fragment.base

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment

abstract class BambooComposeFragment : Fragment() {
    
    @Composable
    abstract fun ComposeContent()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Disposes the composition when the view tree's lifecycle owner is destroyed, tying it
            // to the fragment's view lifecycle rather than to window detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                ComposeContent()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateViewElevation(view)
    }
    
    private fun updateViewElevation(view: View) {

        // Z is elevation plus translationZ, so Float.MAX_VALUE sorts the view above any sibling
        // with finite elevation; adding 3000 to it still yields Float.MAX_VALUE.
        view.elevation = Float.MAX_VALUE
        view.translationZ = 3000f
        

        view.alpha = 1f
        view.visibility = View.VISIBLE

        view.bringToFront()
        view.requestLayout()
        view.invalidate()

        // Null when the view is not inside a ViewGroup, in which case only the view itself is
        // raised.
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
}
