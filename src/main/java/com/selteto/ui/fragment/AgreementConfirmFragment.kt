/*
 * Shows a full-screen confirmation overlay whose single TextView lists the user agreement, the
 * privacy policy and every named agreement from the arguments as colored clickable links, placed
 * between a template prefix and suffix. Confirming, and tapping any link, reports back to the
 * parent fragment manager as a fragment result under RESULT_REQUEST_KEY. Each result carries an
 * action code, plus the Agreement itself for extra agreements. The agreement list is read in
 * onCreate and used when onChildCreate builds the text, so it must be set before the view is
 * created. Cancel only closes the fragment.
 */
package com.selteto.ui.fragment

import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.selteto.common.helper.AgreementTextHelper
import com.selteto.common.model.Agreement
import com.selteto.ui.R
import com.selteto.ui.fragment.base.BambooBaseFragment
import android.widget.TextView

class AgreementConfirmFragment : BambooBaseFragment() {

    /**
     * Kept so onResume can stretch the view over the parent's padding; cleared in onDestroyView.
     */
    private var rootView: View? = null
    private var agreementTextView: TextView? = null
    /**
     * Stops a second tap from sending a second confirm result before the fragment has closed.
     */
    private var hasConfirmed = false
    /**
     * Stays empty when no agreements were passed to newInstance.
     */
    private var agreements: List<Agreement> = emptyList()

    override fun onChildCreate(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.zhuzi_game_sdk_agreement_confirm_lm, container, false)
        rootView = view
        // A clickable root takes every touch, so taps do not reach views under the overlay.
        view.isClickable = true
        agreementTextView = view.findViewById<TextView>(R.id.game_sdk_agreement_confirm_tv)
        agreementTextView?.apply {
            // Without LinkMovementMethod, taps on the text never reach the ClickableSpan onClick
            // callbacks.
            movementMethod = LinkMovementMethod.getInstance()
            linksClickable = true
            isFocusable = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        updateAgreementText()

        val confirmButton = view.findViewById<View>(R.id.game_sdk_agreement_confirm)
        confirmButton.setOnClickListener {
            // The button is also disabled, but the flag catches a tap that was already queued.
            if (hasConfirmed) return@setOnClickListener
            hasConfirmed = true
            confirmButton.isEnabled = false
            dispatchResult(RESULT_ACTION_CONFIRM)
            closeFragment()
        }
        // Cancel sends no fragment result, so the receiver learns nothing about it.
        view.findViewById<View>(R.id.game_sdk_agreement_cancel).setOnClickListener { closeFragment() }
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        agreements = readAgreementsFromArguments()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the system bars are hidden again after the user swipes them in.
        hideSystemUiForOverlay()
        // Posted so it runs after layout, when the parent's width and height are measured; before
        // layout both would be zero.
        rootView?.let { mask ->
            mask.post { expandMaskToParentPadding(rootView) }
        }
    }

    private fun hideSystemUiForOverlay() {
        val window = activity?.window ?: return
        // API 30 and above use the insets controller; older versions fall back to the deprecated
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            window.insetsController?.systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
        // Lets the overlay extend into short-edge display cutouts; the changed attributes only
        // take effect once they are assigned back to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = params
        }
    }

    // Grows the mask over the parent's padding so it covers the whole parent area.
    private fun expandMaskToParentPadding(mask: View?) {
        if (mask == null) return
        val parent = mask.parent as? ViewGroup ?: return
        val left = parent.paddingLeft
        val top = parent.paddingTop
        val right = parent.paddingRight
        val bottom = parent.paddingBottom
        // Without padding the mask already covers the parent, so its layout params are left alone.
        if (left == 0 && top == 0 && right == 0 && bottom == 0) {
            return
        }
        // Negative margins need MarginLayoutParams; with any other type the mask keeps its size.
        val params = mask.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // Example: parent 1080 wide with 24 padding on each side gives width 1080 and leftMargin
        // -24, so the mask starts at the parent's left edge.
        params.width = parent.width
        params.height = parent.height
        // Only the left and top margins shift; since the width and height equal the parent's, the
        // right and bottom padding are covered as well.
        params.leftMargin = -left
        params.topMargin = -top
        mask.layoutParams = params
    }

    override fun onDestroyView() {
        agreementTextView = null
        rootView = null
        // Reset with the view, so a recreated view can confirm again.
        hasConfirmed = false
        super.onDestroyView()
    }

    private fun updateAgreementText() {
        val textView = agreementTextView ?: return
        // requireContext and getString would throw while the fragment is detached.
        if (!isAdded) return
        val linkColor = ContextCompat.getColor(requireContext(), R.color.zhuzi_game_sdk_agreement_link_color)
        val fallbackPrefix = getString(R.string.selteto_ui_agreement_confirm_prefix)
        val fallbackSuffix = getString(R.string.selteto_ui_agreement_confirm_suffix)
        val messageTemplate = getString(R.string.selteto_ui_agreement_confirm_message_template)
        val templateParts = AgreementConfirmMessageFormatter.resolveTemplateParts(
            messageTemplate,
            fallbackPrefix,
            fallbackSuffix
        )
        val separator = getString(R.string.selteto_ui_agreement_confirm_separator)
        val messageBuilder = SpannableStringBuilder()
        val agreementTerms = buildAgreementTerms(linkColor)

        messageBuilder.append(templateParts.prefix)
        // Example: terms A, B and C give prefix + A + separator + B + separator + C + suffix, with
        // no separator before the first term.
        agreementTerms.forEachIndexed { index, term ->
            if (index > 0) {
                messageBuilder.append(separator)
            }
            messageBuilder.append(term.spannedText)
        }
        messageBuilder.append(templateParts.suffix)
        textView.text = messageBuilder
        // A plain copy of the same message without spans, for accessibility services to read.
        textView.contentDescription = buildString {
            append(templateParts.prefix)
            append(
                AgreementConfirmMessageFormatter.joinTermTexts(
                    agreementTerms.map { term -> term.plainText },
                    separator
                )
            )
            append(templateParts.suffix)
        }
    }

    private fun buildAgreementTerms(linkColor: Int): List<AgreementTerm> {
        val terms = mutableListOf<AgreementTerm>()

        // The user agreement and privacy terms always come first, in that order, followed by the
        // passed agreements in list order.
        val userAgreementText = AgreementTextHelper.wrapWithBookTitleMarks(
            getString(R.string.selteto_ui_user_agreement)
        )
        terms += AgreementTerm(
            plainText = userAgreementText,
            spannedText = buildClickableAgreementSpan(
                text = userAgreementText,
                color = linkColor,
                onClickAction = {
                    dispatchResult(RESULT_ACTION_USER_AGREEMENT)
                }
            )
        )

        val privacyText = AgreementTextHelper.wrapWithBookTitleMarks(
            getString(R.string.selteto_ui_privacy)
        )
        terms += AgreementTerm(
            plainText = privacyText,
            spannedText = buildClickableAgreementSpan(
                text = privacyText,
                color = linkColor,
                onClickAction = {
                    dispatchResult(RESULT_ACTION_PRIVACY)
                }
            )
        )

        agreements.forEach { agreement ->
            val title = agreement.name?.takeIf { it.isNotBlank() } ?: return@forEach
            val agreementText = AgreementTextHelper.wrapWithBookTitleMarks(title)
            terms += AgreementTerm(
                plainText = agreementText,
                spannedText = buildClickableAgreementSpan(
                    text = agreementText,
                    color = linkColor,
                    onClickAction = {
                        dispatchResult(RESULT_ACTION_AGREEMENT, agreement)
                    }
                )
            )
        }
        return terms
    }

    private fun buildClickableAgreementSpan(
        text: String,
        color: Int,
        onClickAction: () -> Unit
    ): CharSequence {
        val spannableText = SpannableStringBuilder(text)
        // The color span colors the text itself; updateDrawState below repeats the color and
        // removes the default link underline.
        spannableText.setSpan(
            ForegroundColorSpan(color),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // With exclusive bounds, text appended next to this term in the message builder does not
        // pick up the click span.
        spannableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onClickAction.invoke()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = false
                    ds.color = color
                }
            },
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannableText
    }

    /**
     * FragmentManager keeps only the latest result per request key until a listener consumes it,
     * so an unconsumed earlier action is replaced.
     */
    private fun dispatchResult(actionType: Int, agreement: Agreement? = null) {
        val resultBundle = Bundle().apply {
            putInt(RESULT_KEY_ACTION, actionType)
            if (agreement != null) {
                putParcelable(RESULT_KEY_AGREEMENT, agreement)
            }
        }
        parentFragmentManager.setFragmentResult(RESULT_REQUEST_KEY, resultBundle)
    }

    private fun readAgreementsFromArguments(): List<Agreement> {
        return readParcelableAgreementList(ARG_AGREEMENTS).orEmpty()
    }

    private fun readParcelableAgreementList(key: String): ArrayList<Agreement>? {
        val args = arguments ?: return null
        // API 33 and above use the typed overload; older versions use the deprecated untyped one.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelableArrayList(
                key,
                Agreement::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            args.getParcelableArrayList(key)
        }
    }

    /**
     * plainText feeds the content description and spannedText the visible text.
     */
    private data class AgreementTerm(
        val plainText: String,
        val spannedText: CharSequence
    )

    companion object {
        private const val ARG_AGREEMENTS = "arg_agreements"

        /**
         * Request key and bundle keys that the result receiver must use to read results.
         */
        const val RESULT_REQUEST_KEY = "agreement_confirm_result"
        const val RESULT_KEY_ACTION = "action"
        const val RESULT_KEY_AGREEMENT = "agreement"

        /**
         * Action codes stored under RESULT_KEY_ACTION; only RESULT_ACTION_AGREEMENT also puts an
         * Agreement under RESULT_KEY_AGREEMENT.
         */
        const val RESULT_ACTION_CONFIRM = 1
        const val RESULT_ACTION_USER_AGREEMENT = 2
        const val RESULT_ACTION_PRIVACY = 3
        const val RESULT_ACTION_AGREEMENT = 4

        @JvmStatic
        fun newInstance(agreements: List<Agreement>?): AgreementConfirmFragment {
            return AgreementConfirmFragment().apply {
                arguments = Bundle().apply {
                    // A null or empty list writes no key, so readParcelableAgreementList returns
                    // null and the fragment uses an empty list.
                    if (!agreements.isNullOrEmpty()) {
                        putParcelableArrayList(ARG_AGREEMENTS, ArrayList(agreements))
                    }
                }
            }
        }
    }
}
