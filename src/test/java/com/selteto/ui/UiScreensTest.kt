/*
 * Drives the pay list, phone-bind and cooling-off fragments through FragmentUIManager on a
 * Robolectric activity, taps their views and checks both what they show and which listener methods
 * they call. Each listener appends a tag to calls, so one list comparison at the end of a test
 * checks the order and the count of the callbacks. Fragments are added on the main looper, so each
 * show or tap that changes the fragment stack is followed by settle before the views are read. The
 * last test covers where showFragment puts a fragment: into a FragmentActivity's content, or into
 * a FragmentUIHostActivity started by intent.
 */
package com.selteto.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.selteto.ui.UiTestSupport.settle
import com.selteto.ui.UiTestSupport.tapLink
import com.selteto.ui.UiTestSupport.toastTexts
import com.selteto.ui.compose.AgreementUrlHelper
import com.selteto.ui.fragment.CoolingOffPeriodFragment
import com.selteto.ui.fragment.PayListFragment
import com.selteto.ui.fragment.PayListFragment.PayChannelOption
import com.selteto.ui.fragment.taptap.TapTapBindFragment
import com.selteto.ui.manager.FragmentUIHostActivity
import com.selteto.ui.manager.FragmentUIManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pay list, TapTap bind and cooling-off screens and the fragment presenter, from FragmentUIManager. */
@RunWith(RobolectricTestRunner::class)
class UiScreensTest {

    /**
     * JUnit builds a new test instance for each method, so each test gets its own fully set-up
     * activity and an empty calls list.
     */
    private val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    /**
     * Returns the first attached fragment of type T, or null once it has been removed, which is
     * how the tests check that a screen closed.
     */
    private inline fun <reified T> shown(): T? = activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    /**
     * Channel loading answers at once with two options, and onConfirm hands the pending pay
     * callback to the test so the test can finish the payment later.
     */
    private fun payListener(onConfirm: (PayListFragment.PayActionCallback) -> Unit = {}) =
        object : PayListFragment.OnPayListListener {
            override fun onLoadPayChannels(callback: PayListFragment.PayChannelLoadCallback) {
                calls += "load"
                // The two options become the two rows of layout_pay_channels, row 0 and row 1 in
                // the order given.
                callback.onSuccess(listOf(PayChannelOption("alipay", "支付宝"), PayChannelOption("wxpay", "微信支付")))
            }

            override fun onConfirmPay(channelName: String, callback: PayListFragment.PayActionCallback) {
                calls += "pay:$channelName"
                onConfirm(callback)
            }

            override fun onCancel() {
                calls += "cancel"
            }
        }

    @Test
    fun payListLoadsChannelsChecksTheClientAndConfirms() {
        var payCallback: PayListFragment.PayActionCallback? = null
        // An amount of 600 fen shows as ¥6.00, which is the amount divided by 100 and written with
        // two decimals.
        val args = Bundle().apply {
            putString("arg_product_name", "60 钻石")
            putInt("arg_money_fen", 600)
        }
        FragmentUIManager.showPayList(activity, args, payListener { payCallback = it })
        settle()

        assertEquals("60 钻石", activity.findViewById<TextView>(R.id.tv_product_name).text.toString())
        assertEquals("¥6.00", activity.findViewById<TextView>(R.id.tv_pay_amount).text.toString())
        val channels = activity.findViewById<LinearLayout>(R.id.layout_pay_channels)
        assertEquals(2, channels.childCount)
        // Reads a row's check mark: VISIBLE marks the selected channel and GONE marks the others.
        fun checked(row: Int) = channels.getChildAt(row).findViewById<View>(R.id.iv_pay_channel_checked).visibility

        // WeChat is missing: its row answers with a toast and the first channel stays picked.
        channels.getChildAt(1).performClick()
        settle()
        assertTrue(toastTexts(activity).contains("请先安装微信"))
        assertEquals(View.VISIBLE, checked(0))
        assertEquals(View.GONE, checked(1))

        // Once the second channel's client package is installed, the same tap selects the row and
        // shows no toast.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        channels.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, checked(1))
        // Confirm passes the selected channel's name to onConfirmPay, so calls gains pay:wxpay.
        activity.findViewById<View>(R.id.tv_pay_confirm).performClick()
        // The button stays disabled while the payment is pending and the callback has not yet
        // answered.
        assertFalse(activity.findViewById<View>(R.id.tv_pay_confirm).isEnabled)

        // A successful completion closes the screen without calling onCancel.
        payCallback!!.onComplete(true, null)
        settle()
        assertEquals(null, shown<PayListFragment>())
        assertEquals(listOf("load", "pay:wxpay"), calls)
    }

    @Test
    fun payListCloseAndBackCancel() {
        // Null arguments still open the screen and load the channels.
        FragmentUIManager.showPayList(activity, null, payListener())
        settle()
        activity.findViewById<View>(R.id.iv_close).performClick()
        settle()
        assertEquals(null, shown<PayListFragment>())

        FragmentUIManager.showPayList(activity, null, payListener())
        settle()
        // The system back press, like the close icon, ends in onCancel and removes the fragment.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertEquals(null, shown<PayListFragment>())
        // Each opening loads once and each way out cancels once.
        assertEquals(listOf("load", "cancel", "load", "cancel"), calls)
    }

    /**
     * Shared by the bind tests. Every step succeeds at once, and each call is recorded with its
     * phone number and code.
     */
    private val tapTapListener = object : TapTapBindFragment.OnTapTapBindListener {
        override fun onSendCode(phoneNum: String, onResult: (Boolean) -> Unit) {
            calls += "send:$phoneNum"
            onResult(true)
        }

        override fun onBind(phoneNum: String, verifyCode: String, onResult: (Boolean) -> Unit) {
            calls += "bind:$phoneNum:$verifyCode"
            onResult(true)
        }

        override fun onConfirmBind(phoneNum: String, verifyCode: String, onResult: (Boolean) -> Unit) {
            calls += "confirm:$phoneNum:$verifyCode"
            onResult(true)
        }

        override fun onCancel() {
            calls += "cancel"
        }
    }

    @Test
    fun tapTapBindSendsTheCodeBindsAndConfirms() {
        FragmentUIManager.showTapTapBind(activity, Bundle().apply { putString("arg_taptap_name", "Player") }, tapTapListener)
        settle()
        val phone = activity.findViewById<EditText>(R.id.game_sdk_phone_reg_phone_num)
        val codeButton = activity.findViewById<TextView>(R.id.game_sdk_phone_code_get)

        // A number that fails the phone check sends nothing.
        phone.setText("12812345678")
        codeButton.performClick()
        settle()
        assertTrue(toastTexts(activity).contains("请输入正确的手机号"))
        // The refused number reaches no listener method.
        assertTrue(calls.isEmpty())

        phone.setText("13812345678")
        codeButton.performClick()
        // The countdown ticks on a timer thread and updates the button on the main thread.
        val deadline = System.currentTimeMillis() + 60_000
        // Polls in real time, sleeping 20 ms and running 10 ms of looper time each round, until
        // the first tick text appears or 60 seconds pass.
        while (codeButton.text.toString() != "60S" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            settle(10)
        }
        assertEquals("60S", codeButton.text.toString())
        // During the countdown the button cannot send another code.
        assertFalse(codeButton.isEnabled)

        activity.findViewById<EditText>(R.id.game_sdk_phone_reg_verification).setText("2468")
        activity.findViewById<View>(R.id.fl_checked).performClick()
        // Entering with a code calls onBind, and its success switches the screen to the
        // confirmation layout.
        activity.findViewById<View>(R.id.tv_enter).performClick()
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_bind_confirm).visibility)
        // The name keeps only its first and last characters: Player has six letters, so it keeps P
        // and r with four stars between them.
        assertEquals("P****r", activity.findViewById<TextView>(R.id.tv_bind_confirm_taptap_name).text.toString())
        // The eleven-digit number keeps its first three and last two digits: 138, then six stars,
        // then 78.
        assertEquals("138******78", activity.findViewById<TextView>(R.id.tv_bind_confirm_phone).text.toString())

        // Submitting calls onConfirmBind with the same number and code, and its success closes the
        // screen.
        activity.findViewById<View>(R.id.tv_bind_confirm_submit).performClick()
        settle()
        assertEquals(null, shown<TapTapBindFragment>())
        assertEquals(listOf("send:13812345678", "bind:13812345678:2468", "confirm:13812345678:2468"), calls)
    }

    @Test
    fun tapTapAgreementLinkFallsBackToTheBrowserAndCloseCancels() {
        // The bind screen opens with null arguments too.
        FragmentUIManager.showTapTapBind(activity, null, tapTapListener)
        settle()
        // Without the optional account SDK the link opens the agreement page in the browser.
        tapLink(activity.findViewById(R.id.tv_agreement), "《用户协议》")
        // Robolectric records started activities instead of launching them, and this pops the
        // latest one.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse(AgreementUrlHelper.getUserAgreementUrl()), opened.data)

        activity.findViewById<View>(R.id.iv_close).performClick()
        settle()
        assertEquals(null, shown<TapTapBindFragment>())
        // Closing calls only onCancel, since nothing was sent or bound.
        assertEquals(listOf("cancel"), calls)
    }

    @Test
    fun coolingOffButtonsReachTheListener() {
        val listener = object : CoolingOffPeriodFragment.OnCoolingOffPeriodListener {
            override fun onReactivate() {
                calls += "reactivate"
            }

            override fun onCancel() {
                calls += "cancel"
            }
        }
        // The cooling-off screen takes no arguments, only its listener.
        FragmentUIManager.showCoolingOffPeriod(activity, listener)
        settle()
        assertEquals(
            activity.getString(R.string.selteto_ui_cooling_off_period_title),
            activity.findViewById<TextView>(R.id.game_sdk_agreement_title).text.toString()
        )
        val reactivate = activity.findViewById<TextView>(R.id.game_sdk_agreement_confirm)
        assertEquals("重新激活", reactivate.text.toString())
        reactivate.performClick()
        settle()
        // Reactivate calls onReactivate and closes the screen.
        assertEquals(null, shown<CoolingOffPeriodFragment>())

        FragmentUIManager.showCoolingOffPeriod(activity, listener)
        settle()
        activity.findViewById<View>(R.id.game_sdk_agreement_cancel).performClick()
        settle()
        // Each button fires only its own callback, and only once.
        assertEquals(listOf("reactivate", "cancel"), calls)
    }

    @Test
    fun fragmentsShowInAFragmentActivityOrInTheHostActivity() {
        // A FragmentActivity takes the fragment into its content.
        FragmentUIManager.showFragment(activity, CoolingOffPeriodFragment::class.java, null)
        settle()
        val direct = shown<CoolingOffPeriodFragment>()!!
        // The fragment's root view is attached directly under the activity's content frame.
        assertSame(activity.findViewById<View>(android.R.id.content), direct.requireView().parent)

        // A plain Activity starts the host, which builds the fragment from its class and arguments.
        val plain = Robolectric.buildActivity(Activity::class.java).setup().get()
        FragmentUIManager.showFragment(plain, CoolingOffPeriodFragment::class.java, Bundle().apply { putString("k", "v") })
        settle()
        // For a plain Activity the manager starts FragmentUIHostActivity instead of adding the
        // fragment.
        val hostIntent = shadowOf(plain).nextStartedActivity
        assertEquals(FragmentUIHostActivity::class.java.name, hostIntent.component!!.className)
        // Creating the host from that intent runs its setup, which builds the fragment and gives
        // it the k to v argument.
        val host = Robolectric.buildActivity(FragmentUIHostActivity::class.java, hostIntent).setup().get()
        val built = host.supportFragmentManager.fragments.single() as CoolingOffPeriodFragment
        assertEquals("v", built.requireArguments().getString("k"))

        // showFragmentInHost hands this very instance over, in the requested orientation, and the host
        // finishes once the fragment closes.
        val instance = CoolingOffPeriodFragment()
        FragmentUIManager.showFragmentInHost(activity, instance, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        settle()
        val forced = Robolectric.buildActivity(FragmentUIHostActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        // The host shows the very object passed in, not a new one built from its class.
        assertSame(instance, forced.supportFragmentManager.fragments.single())
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, forced.requestedOrientation)
        instance.requireView().findViewById<View>(R.id.game_sdk_agreement_cancel).performClick()
        settle()
        // Cancelling inside the fragment finishes the whole host activity.
        assertTrue(forced.isFinishing)
    }
}
