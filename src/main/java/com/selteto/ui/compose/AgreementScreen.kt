/*
 * Compose consent dialog that shows the agreement text in a card over a full-screen mask and
 * answers through one of two callbacks. The text is a SpannableStringBuilder whose term substrings
 * carry MyClickSpan links. It is shown in an embedded TextView so that LinkMovementMethod can
 * dispatch taps on them. Link taps go through a remembered reference to the latest
 * onAgreementClick. While the screen is composed, a DisposableEffect clears the host window's dim
 * and passes the old value to DimAmountRestoreEffect. The answered flag is the only state the two
 * buttons share.
 */
package com.selteto.ui.compose

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selteto.common.util.SystemViewUtil
import com.selteto.ui.R

/**
 * Fixed colours for the mask, card, text and accept button; they do not follow the app theme.
 */
private val MaskColor = Color(0xB3000000)
private val CardColor = Color(0xFF2E3436)
private val TextColor = Color(0xFFF3EFE4)
private val AcceptColor = Color(0xFFD1F69C)

/**
 * Consent screen: the agreement text with its linked terms (user agreement, privacy policy,
 * children's privacy, third-party list) over a full-screen mask, and deny / accept buttons.
 *
 * A tap on a term calls [onAgreementClick] with the term's page URL from [AgreementUrlHelper] and
 * the term as title; the screen opens nothing itself. Only the first button tap is passed on, so
 * a double tap cannot answer twice.
 */
@Composable
fun AgreementScreen(
    onCancelClick: () -> Unit,
    onConfirmClick: () -> Unit,
    onAgreementClick: (url: String, title: String) -> Unit
) {
    // Used as the effect key, so a different host view reruns the dim handling.
    val view = LocalView.current
    // The spans are built once inside remember and call through this state, so they reach the
    // newest onAgreementClick without the text being rebuilt.
    val currentOnAgreementClick by rememberUpdatedState(onAgreementClick)
    // Plain remember: the flag is lost if the screen leaves composition or the activity is
    // recreated.
    var answered by remember { mutableStateOf(false) }

    // The screen draws its own mask; a window that dims what lies behind it (a translucent host)
    // has its dim cleared while the screen shows, and restored afterwards.
    DisposableEffect(view) {
        // With no Activity behind the view context, the window is null and the dim is left
        // untouched.
        val window = SystemViewUtil.findActivity(view.context)?.window
        // Only windows that already dim what lies behind them are changed.
        val dimsBehind = window != null &&
            (window.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0
        // Read before the dim is zeroed; it stays null when nothing is changed.
        val originalDimAmount = if (dimsBehind) window?.attributes?.dimAmount else null
        if (dimsBehind) {
            window?.setDimAmount(0f)
        }
        // As the last expression, this is the effect's disposal result. It receives the saved
        // amount and the window.
        DimAmountRestoreEffect(originalDimAmount, window)
    }

    val title = stringResource(R.string.bamboo_core_sdk_agreement_title)
    val content = stringResource(R.string.bamboo_core_sdk_agreement_lm_1)
    val userTerm = stringResource(R.string.bamboo_core_sdk_agreement_lm_2)
    val privacyTerm = stringResource(R.string.bamboo_core_sdk_agreement_lm_3)
    val childrenTerm = stringResource(R.string.bamboo_core_sdk_agreement_lm_4)
    val thirdPartyTerm = stringResource(R.string.bamboo_core_sdk_agreement_lm_5)
    val denyText = stringResource(R.string.selteto_ui_agreement_disagree)
    val acceptText = stringResource(R.string.selteto_ui_agreement_agree)

    // The text is rebuilt only when one of these strings changes, for example after a locale
    // change. The URLs are read from AgreementUrlHelper only at that moment.
    val agreementText = remember(content, userTerm, privacyTerm, childrenTerm, thirdPartyTerm) {
        // Terms and pages are paired by position.
        val terms = listOf(
            userTerm to AgreementUrlHelper.getUserAgreementUrl(),
            privacyTerm to AgreementUrlHelper.getPrivacyAgreement(),
            childrenTerm to AgreementUrlHelper.getChildrenPrivacyAgreement(),
            thirdPartyTerm to AgreementUrlHelper.getThirdPartyAgreement()
        )
        // The builder starts as a copy of content, so indexes found in content are valid span
        // positions.
        val builder = SpannableStringBuilder(content)
        for ((term, url) in terms) {
            // Only the first occurrence of a term becomes a link; a term missing from the text is
            // skipped.
            if (term.isEmpty()) continue
            // If content is "Read [User] now" and the term is "[User]", start is 5 and the span
            // covers [5, 11).
            val start = content.indexOf(term)
            if (start < 0) continue
            builder.setSpan(
                MyClickSpan(url, term) { linkUrl, linkTitle -> currentOnAgreementClick(linkUrl, linkTitle) },
                start,
                start + term.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The same builder instance is returned on every recomposition until one of the keys
        // changes.
        builder
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaskColor)
            // Takes taps on the mask so they do not reach the views under the screen.
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        // The card is 85% of the available width, capped at 440dp: a 600dp-wide screen gives 440dp
        // and a 360dp screen gives 306dp.
        Column(
            modifier = Modifier
                .padding(vertical = 24.dp)
                .fillMaxWidth(0.85f)
                .widthIn(max = 440.dp)
                .background(CardColor, RoundedCornerShape(12.dp))
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = TextColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // With fill = false, short text keeps its own height and long text takes only the
            // space that is left and scrolls, so the buttons stay visible.
            Box(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
            ) {
                // A TextView, so MyClickSpan's links work through LinkMovementMethod.
                AndroidView(
                    modifier = Modifier.fillMaxWidth(),
                    factory = { context ->
                        TextView(context).apply {
                            setTextColor(TextColor.toArgb())
                            // A TextView size set without a unit is in sp.
                            textSize = 14f
                            setLineSpacing(0f, 1.3f)
                            // Hides the highlight a tapped link would otherwise show.
                            highlightColor = android.graphics.Color.TRANSPARENT
                            movementMethod = LinkMovementMethod.getInstance()
                        }
                    },
                    update = { textView -> textView.text = agreementText }
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                OutlinedButton(
                    onClick = {
                        if (!answered) {
                            // The flag is written before the callback runs and is never reset, so
                            // after one answer both buttons do nothing for the rest of this
                            // composition.
                            answered = true
                            onCancelClick()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = TextColor)
                ) {
                    Text(text = denyText, fontSize = 16.sp)
                }
                Button(
                    onClick = {
                        if (!answered) {
                            answered = true
                            onConfirmClick()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = AcceptColor,
                        contentColor = Color.Black
                    )
                ) {
                    Text(text = acceptText, fontSize = 16.sp)
                }
            }
        }
    }
}
