/*
 * Checks that each ForcePermissionFragment variant, shown by
 * BambooFragmentManager.showForcePermission from the game's MainActivity, opens the matching
 * system settings page for this package. The fragment appears inside a FragmentUIHostActivity,
 * which the test builds from the recorded intent, and its positive button starts the settings
 * intent from that host.
 */
package com.welnevia.manager

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.mibelix.game.MainActivity
import com.selteto.ui.R
import com.selteto.ui.fragment.ForcePermissionFragment
import com.selteto.ui.manager.FragmentUIHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** BambooFragmentManager.showForcePermission -> the guide's button opens the settings page. */
@RunWith(RobolectricTestRunner::class)
class ForcePermissionTest {

    @Test
    fun forcePermissionButtonOpensTheSettingsPage() {
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pairs each factory with the settings action its button should start.
        val cases = listOf(
            ForcePermissionFragment.newNotificationSettingsInstance() to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            ForcePermissionFragment.newInstance() to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        )
        for ((fragment, action) in cases) {
            BambooFragmentManager.showForcePermission(host, fragment)
            // A new host is built for each case from the intent just recorded.
            val dialogHost = startedHost(host)
            val shown = dialogHost.supportFragmentManager.fragments.filterIsInstance<ForcePermissionFragment>().single()

            shown.requireView().findViewById<View>(R.id.btn_positive).performClick()

            val settings = shadowOf(dialogHost).nextStartedActivity
            assertEquals(action, settings.action)
            // The started intent must name this app's package, so its full URI text is searched
            // for it.
            assertTrue(settings.toUri(0).contains(host.packageName))
        }
    }

    /** The FragmentUIHostActivity the SDK asked Android to start from the host, created as Android would. */
    private fun startedHost(host: Activity): FragmentUIHostActivity {
        // Runs the looper first, so the posted show has requested the host before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(FragmentUIHostActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(FragmentUIHostActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }
}
