package com.selteto.ui.fragment

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import com.selteto.common.WelneViaListener
import com.selteto.ui.compose.AgreementScreen
import com.selteto.ui.fragment.base.BambooComposeFragment

class AgreementComposeFragment : BambooComposeFragment() {

    private var mAcceptAgreementListener: WelneViaListener<Void?>? = null

    fun setListener(listener: WelneViaListener<Void?>) {
        this.mAcceptAgreementListener = listener
    }

    /**
     * Drops the listener reference once the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mAcceptAgreementListener = null
    }

    @Composable
    override fun ComposeContent() {
        // Cancel and confirm both pop this fragment off the parent's back stack; confirm first
        // tells the listener that the agreement was accepted. A link opens its page in the browser.
        AgreementScreen(
            onCancelClick = { parentFragmentManager.popBackStack() },
            onConfirmClick = {
                mAcceptAgreementListener?.onComplete(null)
                parentFragmentManager.popBackStack()
            },
            onAgreementClick = { url, _ ->
                runCatching { activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        )
    }
}
