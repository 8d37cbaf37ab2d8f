/*
 * Checks three helper rules with no screen involved. The first is how the agreement message
 * template splits at its %1$s placeholder and how term texts are joined. The second is which pay
 * types pass the client check, depending on whether the WeChat package is installed. The third is
 * which strings count as phone numbers.
 */
package com.selteto.ui

import android.content.pm.PackageInfo
import com.selteto.common.helper.PayClientInstallHelper
import com.selteto.common.helper.StringHelper
import com.selteto.ui.fragment.AgreementConfirmMessageFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the UI pieces rest on: the agreement message template, the pay client check, the phone check. */
@RunWith(RobolectricTestRunner::class)
class UiRulesTest {

    @Test
    fun agreementMessageTemplateSplitsAtItsPlaceholder() {
        // The text before %1$s becomes the prefix and the text after it the suffix; A and B are
        // not used in this case.
        val parts = AgreementConfirmMessageFormatter.resolveTemplateParts("请阅读并同意%1\$s后继续", "A", "B")
        assertEquals("请阅读并同意", parts.prefix)
        assertEquals("后继续", parts.suffix)
        // A template without the placeholder falls back to the given prefix and suffix.
        val fallback = AgreementConfirmMessageFormatter.resolveTemplateParts("请阅读并同意", "A", "B")
        assertEquals(AgreementConfirmMessageFormatter.TemplateParts("A", "B"), fallback)
        // Blank terms leave no doubled separator.
        assertEquals(
            "《用户协议》、《隐私政策》",
            AgreementConfirmMessageFormatter.joinTermTexts(listOf("《用户协议》", " ", "《隐私政策》"), "、")
        )
    }

    @Test
    fun payClientCheckNeedsWeChatInstalledOnly() {
        val context = RuntimeEnvironment.getApplication()
        // With nothing installed, alipay_app and card pass; WXPAY fails.
        val alipay = PayClientInstallHelper.checkPayClientInstallStatus(context, "alipay_app")
        assertTrue(alipay.isCheckPassed)
        assertEquals("支付宝", alipay.displayName)
        val wechat = PayClientInstallHelper.checkPayClientInstallStatus(context, "WXPAY")
        assertFalse(wechat.isCheckPassed)
        assertEquals("微信", wechat.displayName)
        assertTrue(PayClientInstallHelper.checkPayClientInstallStatus(context, "card").isCheckPassed)

        // A shadow package named com.tencent.mm is enough for the WeChat check to pass.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        assertTrue(PayClientInstallHelper.checkPayClientInstallStatus(context, "wxpay_app").isCheckPassed)
    }

    @Test
    fun phoneCheckTakesElevenDigitMobileNumbers() {
        // Eleven digits starting with 1 pass and surrounding spaces are trimmed. Starting 12
        // fails, 10 or 12 digits fail, a letter fails, and null gives false rather than an
        // exception.
        assertTrue(StringHelper.isPhoneNumber("13812345678"))
        assertTrue(StringHelper.isPhoneNumber(" 19912345678 "))
        assertFalse(StringHelper.isPhoneNumber("12812345678"))
        assertFalse(StringHelper.isPhoneNumber("1381234567"))
        assertFalse(StringHelper.isPhoneNumber("138123456789"))
        assertFalse(StringHelper.isPhoneNumber("1381234567a"))
        assertFalse(StringHelper.isPhoneNumber(null))
    }
}
