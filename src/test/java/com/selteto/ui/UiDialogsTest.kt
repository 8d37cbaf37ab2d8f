/*
 * Shows each SDK dialog through FragmentUIManager on a FragmentActivity, reads its texts by view
 * id, clicks its buttons, and checks which callbacks ran and whether the dialog closed. Every
 * callback appends to the shared calls list, so an assert on that list shows exactly which buttons
 * fired and in what order. Other tests cover Back on the full-screen alert, dialogs rebuilt when
 * the activity is recreated, fragment results from the agreement overlay, and toasts with and
 * without a live activity.
 */
package com.selteto.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.selteto.common.helper.ToastUtils
import com.selteto.common.model.Agreement
import com.selteto.ui.UiTestSupport.settle
import com.selteto.ui.UiTestSupport.tapLink
import com.selteto.ui.UiTestSupport.toastTexts
import com.selteto.ui.dialog.CommonConfirmDialog
import com.selteto.ui.fragment.AgreementConfirmFragment
import com.selteto.ui.fragment.BambooAlertDialogFragment
import com.selteto.ui.fragment.FullScreenAlertDialogFragment
import com.selteto.ui.fragment.OneButtonAlertDialogFragment
import com.selteto.ui.fragment.QrcodeAcceptFragment
import com.selteto.ui.manager.FragmentUIManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The alert and confirm dialogs, the agreement confirm overlay and the toasts. */
@RunWith(RobolectricTestRunner::class)
class UiDialogsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own activity and
     * calls list; controller is kept for recreate and teardown.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity: FragmentActivity = controller.get()
    private val calls = mutableListOf<String>()

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun bambooAlertButtonsRunTheirCallbacksThenDismiss() {
        // Each setter returns the fragment, so the chain yields the configured dialog.
        val dialog = BambooAlertDialogFragment.newInstance()
            .setTitle("更新")
            .setMessage("发现新版本")
            .setPositiveButton("更新") { calls += "positive" }
            .setNegativeButton("稍后") { calls += "negative" }
        FragmentUIManager.showFragment(activity, dialog)
        settle()
        val view = dialog.requireView()
        assertEquals("更新", text(view, R.id.tv_title))
        assertEquals("发现新版本", text(view, R.id.tv_message))
        assertEquals("稍后", text(view, R.id.btn_negative))
        // Only the positive button is clicked, so calls must hold "positive" alone; the negative
        // label is checked but never pressed.
        view.findViewById<Button>(R.id.btn_positive).performClick()
        settle()
        // A single click both runs the callback and dismisses the dialog.
        assertFalse(dialog.isAdded)
        assertEquals(listOf("positive"), calls)
    }

    @Test
    fun oneButtonAlertKeepsTheConfirmCallbackSetBeforeShow() {
        // The callback is set before the fragment is shown, and it must still be in place when the
        // view's button is clicked.
        val dialog = OneButtonAlertDialogFragment("已复制").setOnConfirm { calls += "confirm" }
        FragmentUIManager.showFragment(activity, dialog)
        settle()
        val view = dialog.requireView()
        assertEquals("已复制", text(view, R.id.tv_message))
        // This layout hides the negative button and gives the positive one its default label.
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_negative).visibility)
        assertEquals("确定", text(view, R.id.btn_positive))
        view.findViewById<View>(R.id.btn_positive).performClick()
        settle()
        assertEquals(listOf("confirm"), calls)
        assertFalse(dialog.isAdded)
    }

    @Test
    fun fullScreenAlertKeepsTheCallersCancelableAndRunsItsButtons() {
        // cancelable = true lets Back close the dialog.
        val cancelable = FullScreenAlertDialogFragment.create(message = "网络异常", positiveText = "重试", cancelable = true)
        FragmentUIManager.showFragment(activity, cancelable)
        settle()
        assertTrue(cancelable.isCancelable)
        // Calling onBackPressed on the dialog stands in for the Back key.
        cancelable.requireDialog().onBackPressed()
        settle()
        assertFalse(cancelable.isAdded)

        // The default is not cancelable: Back leaves it open; its buttons still answer.
        val dialog = FullScreenAlertDialogFragment.create(
            message = "二维码已过期",
            positiveText = "重新扫描",
            onPositive = { calls += "rescan" },
            negativeText = "关闭",
            onNegative = { calls += "close" },
            title = "提示"
        )
        FragmentUIManager.showFragment(activity, dialog)
        settle()
        dialog.requireDialog().onBackPressed()
        settle()
        // Back was pressed, yet the dialog is still added.
        assertTrue(dialog.isAdded)
        val view = dialog.requireView()
        assertEquals("提示", text(view, R.id.tv_title))
        assertEquals("二维码已过期", text(view, R.id.tv_message))
        // Only the positive button is pressed, so the negative callback never adds "close".
        view.findViewById<View>(R.id.btn_positive).performClick()
        settle()
        assertFalse(dialog.isAdded)
        assertEquals(listOf("rescan"), calls)
    }

    @Test
    fun qrcodeAcceptNamesTheDeviceAndConfirms() {
        // The device name arrives percent-encoded; %20 is shown as a space in the message.
        val dialog = QrcodeAcceptFragment("Pixel%208").setOnConfirm { calls += "login" }
        FragmentUIManager.showFragment(activity, dialog)
        settle()
        val view = dialog.requireView()
        assertEquals("确认在设备“Pixel 8”登录吗？", text(view, R.id.tv_message))
        assertEquals("取消", text(view, R.id.btn_negative))
        view.findViewById<View>(R.id.btn_positive).performClick()
        settle()
        assertEquals(listOf("login"), calls)
    }

    @Test
    fun oneButtonAndQrcodeDialogsAreRecreatedWithTheActivity() {
        // Both dialogs are showing on the same activity before the recreate.
        FragmentUIManager.showFragment(activity, OneButtonAlertDialogFragment("已复制"))
        FragmentUIManager.showFragment(activity, QrcodeAcceptFragment("Pixel%208"))
        settle()
        // Rotation: the fragment manager re-creates each showing dialog through its no-argument constructor.
        val restored = controller.recreate().get().supportFragmentManager.fragments
        // Each dialog is found by type among the rebuilt fragments.
        assertTrue(restored.any { it is OneButtonAlertDialogFragment })
        assertTrue(restored.any { it is QrcodeAcceptFragment })
    }

    @Test
    fun commonConfirmDialogButtonsAnswerAndDismiss() {
        // A plain Dialog rather than a fragment, so it is opened with show() and checked with
        // isShowing.
        val dialog = CommonConfirmDialog(activity)
        dialog.setTitle("扫码登录")
        dialog.setContent("确认在此设备登录？")
        dialog.setCancelButton("取消") { calls += "cancel" }
        dialog.setConfirmButton("确认登录") { calls += "confirm" }
        dialog.show()
        settle()
        assertEquals("扫码登录", (dialog.findViewById<TextView>(R.id.zhuzi_sdk_common_dialog_title)).text.toString())
        assertEquals("确认在此设备登录？", dialog.findViewById<TextView>(R.id.zhuzi_sdk_common_dialog_content).text.toString())
        // No settle follows the click: the dialog is already closed when the click returns.
        dialog.findViewById<View>(R.id.zhuzi_sdk_common_dialog_confirm).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("confirm"), calls)
    }

    @Test
    fun agreementConfirmReportsEachTapAsAFragmentResult() {
        val results = mutableListOf<Bundle>()
        // Registered before the overlay is shown, so no result is missed; each tap delivers one
        // Bundle.
        activity.supportFragmentManager.setFragmentResultListener(AgreementConfirmFragment.RESULT_REQUEST_KEY, activity) { _, result ->
            results += result
        }
        // The blank-named agreement adds no term, so the message lists three terms, with the named
        // agreement after the two fixed ones.
        val overlay = AgreementConfirmFragment.newInstance(listOf(Agreement("儿童隐私保护指引"), Agreement(" ")))
        FragmentUIManager.showFragment(activity, overlay)
        settle()
        val message = activity.findViewById<TextView>(R.id.game_sdk_agreement_confirm_tv)
        assertEquals("请阅读并同意《用户协议》、《隐私政策》、《儿童隐私保护指引》后继续", message.text.toString())

        // Two link taps and then the confirm button produce actions 4, 3 and 1, in that order.
        tapLink(message, "《儿童隐私保护指引》")
        tapLink(message, "《隐私政策》")
        activity.findViewById<View>(R.id.game_sdk_agreement_confirm).performClick()
        settle()
        assertEquals(listOf(4, 3, 1), results.map { it.getInt(AgreementConfirmFragment.RESULT_KEY_ACTION) })
        @Suppress("DEPRECATION")
        val agreement = results[0].getParcelable<Agreement>(AgreementConfirmFragment.RESULT_KEY_AGREEMENT)
        // The first result carries the Agreement whose link was tapped, matched by name.
        assertEquals("儿童隐私保护指引", agreement!!.name)
        assertFalse(overlay.isAdded)
    }

    @Test
    fun toastsStackOverTheActivityOrFallBackToASystemToast() {
        // With a live activity, the message is found among toastTexts(activity).
        ToastUtils.showToast(activity, "已复制到剪贴板")
        settle(100)
        assertTrue(toastTexts(activity).contains("已复制到剪贴板"))

        // With no live activity the message goes out as a system toast.
        controller.pause().stop().destroy()
        ToastUtils.showToast(RuntimeEnvironment.getApplication(), "下载完成")
        settle(100)
        // Passing null reads system toasts, where the message goes once the activity is destroyed.
        assertTrue(toastTexts(null).contains("下载完成"))
    }
}
