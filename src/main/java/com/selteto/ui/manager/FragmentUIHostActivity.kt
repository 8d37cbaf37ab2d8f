package com.selteto.ui.manager

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.selteto.common.util.log.SDKLog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

/**
 * Hosts one fragment for [FragmentUIManager] when the calling activity is not a FragmentActivity,
 * or when the caller forces a host. The fragment sits in a full-size FrameLayout, and the activity
 * finishes itself once the last fragment it holds has been removed (popped, dismissed or removed
 * by a transaction).
 *
 * Manifest: declared with theme @style/BambooFragmentUIHost, not exported.
 */
class FragmentUIHostActivity : FragmentActivity(), FragmentContainerProvider {

    companion object {
        private const val TAG = "FragmentUIHostActivity"
        private const val EXTRA_FRAGMENT_CLASS = "extra_fragment_class"
        private const val EXTRA_FRAGMENT_ARGS = "extra_fragment_args"
        private const val EXTRA_PENDING_TOKEN = "extra_pending_token"
        private const val EXTRA_REQUESTED_ORIENTATION = "extra_requested_orientation"
        private const val KEY_CONTAINER_ID = "key_container_id"

        /**
         * Fragment instances cannot travel in an Intent, so they wait here under the token the
         * Intent carries until the new activity takes them out in onCreate.
         */
        private val pendingFragments = ConcurrentHashMap<String, Fragment>()

        /**
         * Starts a host that creates the fragment from its class and arguments.
         */
        @JvmStatic
        fun start(activity: Activity, fragmentClass: Class<out Fragment>, args: Bundle?) {
            val intent = Intent(activity, FragmentUIHostActivity::class.java)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass.name)
            if (args != null) {
                intent.putExtra(EXTRA_FRAGMENT_ARGS, args)
            }
            SDKLog.i(TAG, "start(class): from=${activity.javaClass.name}, fragmentClass=${fragmentClass.name}")
            activity.startActivity(intent)
        }

        /**
         * Starts a host that shows this very fragment instance, in the requested orientation
         * (an [ActivityInfo] SCREEN_ORIENTATION_* value; UNSPECIFIED keeps the default).
         * Throws whatever startActivity throws; the pending instance is dropped in that case.
         */
        @JvmStatic
        fun start(activity: Activity, fragment: Fragment, requestedOrientation: Int) {
            val token = UUID.randomUUID().toString()
            pendingFragments[token] = fragment
            val intent = Intent(activity, FragmentUIHostActivity::class.java)
                .putExtra(EXTRA_PENDING_TOKEN, token)
                .putExtra(EXTRA_REQUESTED_ORIENTATION, requestedOrientation)
            SDKLog.i(
                TAG,
                "start(instance): from=${activity.javaClass.name}, fragment=${fragment.javaClass.name}, orientation=$requestedOrientation"
            )
            try {
                activity.startActivity(intent)
            } catch (t: Throwable) {
                pendingFragments.remove(token)
                throw t
            }
        }
    }

    private var containerId = View.NO_ID

    private val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
            // Fragments are also detached when the activity itself is destroyed (finish or
            // configuration change); only a removal while the activity lives closes the host.
            if (fm.isDestroyed || isFinishing || isChangingConfigurations) {
                return
            }
            if (fm.fragments.isEmpty()) {
                SDKLog.i(TAG, "onFragmentDetached: last fragment ${f.javaClass.name} removed, finishing host")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyRequestedOrientation()
        super.onCreate(savedInstanceState)

        // A generated id is kept across recreation, since restored fragments look up the
        // container by the id they were added with.
        containerId = savedInstanceState?.getInt(KEY_CONTAINER_ID, View.NO_ID)
            ?.takeIf { it != View.NO_ID }
            ?: View.generateViewId()
        val container = FrameLayout(this).apply { id = containerId }
        setContentView(
            container,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false)

        if (savedInstanceState != null) {
            // The fragment manager has restored the hosted fragment; a restored host without one
            // has nothing to show.
            if (supportFragmentManager.fragments.isEmpty()) {
                SDKLog.w(TAG, "onCreate: restored without fragment, finishing")
                finish()
            }
            return
        }

        val fragment = resolveFragment()
        if (fragment == null) {
            finish()
            return
        }
        try {
            if (fragment is DialogFragment) {
                fragment.show(supportFragmentManager, fragment.javaClass.simpleName)
            } else {
                // The back stack entry lets the fragment close itself with popBackStack and lets
                // Back remove it.
                supportFragmentManager.beginTransaction()
                    .add(containerId, fragment, fragment.javaClass.simpleName)
                    .addToBackStack(null)
                    .commit()
            }
        } catch (t: Throwable) {
            SDKLog.e(TAG, "onCreate: showing fragment ${fragment.javaClass.name} failed", t)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CONTAINER_ID, containerId)
    }

    override fun onDestroy() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks)
        super.onDestroy()
    }

    override fun getFragmentContainerId(): Int = containerId

    private fun applyRequestedOrientation() {
        val orientation = intent.getIntExtra(
            EXTRA_REQUESTED_ORIENTATION,
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        )
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            return
        }
        // Android 8.0 refuses a fixed orientation for translucent activities; the host then keeps
        // the default orientation.
        runCatching { requestedOrientation = orientation }.onFailure {
            SDKLog.w(TAG, "applyRequestedOrientation: orientation=$orientation refused", it)
        }
    }

    /**
     * The pending instance named by the Intent's token, else a new instance of the Intent's class
     * with its arguments; null when neither can be had.
     */
    private fun resolveFragment(): Fragment? {
        val token = intent.getStringExtra(EXTRA_PENDING_TOKEN)
        if (token != null) {
            val pending = pendingFragments.remove(token)
            if (pending == null) {
                SDKLog.w(TAG, "resolveFragment: no pending fragment for token=$token")
            }
            return pending
        }
        val className = intent.getStringExtra(EXTRA_FRAGMENT_CLASS)
        if (className.isNullOrEmpty()) {
            SDKLog.w(TAG, "resolveFragment: intent names no fragment")
            return null
        }
        return try {
            supportFragmentManager.fragmentFactory.instantiate(classLoader, className).also { fragment ->
                intent.getBundleExtra(EXTRA_FRAGMENT_ARGS)?.let { fragment.arguments = it }
            }
        } catch (t: Throwable) {
            SDKLog.e(TAG, "resolveFragment: cannot create $className", t)
            null
        }
    }
}
