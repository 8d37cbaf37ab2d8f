/*
 * Shows the Compose agreement fragment in a FragmentActivity, taps the privacy link in its terms
 * text, and checks that an ACTION_VIEW intent for the privacy URL is started. It then finds the
 * accept button through the semantics tree and invokes its click. The listener records onComplete
 * and onError calls in a list, so the final asserts show exactly one completion, no error, and the
 * fragment removed.
 */
package com.selteto.ui

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.FragmentActivity
import com.selteto.common.WelneViaListener
import com.selteto.ui.UiTestSupport.findView
import com.selteto.ui.UiTestSupport.settle
import com.selteto.ui.UiTestSupport.tapLink
import com.selteto.ui.compose.AgreementUrlHelper
import com.selteto.ui.fragment.AgreementComposeFragment
import com.selteto.ui.manager.FragmentUIManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Compose agreement screen; a link opens its page, accept reaches the listener. */
@RunWith(RobolectricTestRunner::class)
class AgreementComposeScreenTest {

    @Test
    fun linksOpenTheirPageAndAcceptReachesTheListener() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val answers = mutableListOf<String>()
        val screen = AgreementComposeFragment()
        screen.setListener(object : WelneViaListener<Void?> {
            override fun onComplete(result: Void?) {
                answers += "accepted"
            }

            override fun onError(code: Int, msg: String?) {
                answers += "error"
            }
        })
        FragmentUIManager.showFragment(activity, screen)
        settle(500)

        // The fragment's view is the ComposeView itself, so requireView can be cast directly.
        val composeView = screen.requireView() as ComposeView
        // The terms text is a platform TextView inside the Compose hierarchy, which is why a view
        // lookup rather than a semantics lookup finds it.
        val terms = findView(composeView, TextView::class.java)!!
        tapLink(terms, "《隐私政策》")
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(AgreementUrlHelper.getPrivacyAgreement()), opened.data)

        // The ComposeView's first child is its root, which exposes the semantics tree without a
        // Compose test rule.
        val root = composeView.getChildAt(0) as ViewRootForTest
        // Merged semantics put a button's text on its clickable node. single fails if no node, or
        // more than one, has both that text and a click action.
        val accept = root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).single { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "同意" } == true &&
                node.config.contains(SemanticsActions.OnClick)
        }
        // Invoking the OnClick action directly stands in for a tap.
        accept.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
        assertEquals(listOf("accepted"), answers)
        assertFalse(screen.isAdded)
    }
}
