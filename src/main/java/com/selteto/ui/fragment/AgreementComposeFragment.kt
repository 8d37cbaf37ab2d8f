package com.selteto.ui.fragment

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
        // Cancel and confirm both pop this fragment off the parent's back stack.
        AgreementScreen(
            onCancelClick = { parentFragmentManager.popBackStack() },
            onConfirmClick = { parentFragmentManager.popBackStack() },
            onAgreementClick = { _, _ -> activity }
        )
    }
}
