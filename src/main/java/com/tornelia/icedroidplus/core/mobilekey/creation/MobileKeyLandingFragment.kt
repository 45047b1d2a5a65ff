/*
 * Fills the landing texts from description nodes through getIceDescription, themes the start
 * button and forwards its tap to the hosting activity. The host is taken in onAttach and must
 * implement MobileKeyLandingFragmentListener, or attaching throws. The fragment keeps no other
 * state.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.constants.IDNodes
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

/**
 * The first screen of the mobile-key flow: what the mobile key is, and a button that starts the
 * key creation (account, sign-in, reservation).
 */
class MobileKeyLandingFragment : Fragment(R.layout.fragment_mobile_key_landing) {

    interface MobileKeyLandingFragmentListener {
        fun startKeyCreationButtonClicked()
    }

    private lateinit var listener: MobileKeyLandingFragmentListener
    /**
     * Lazy because context is only set once the fragment is attached; it is first used in
     * onViewCreated.
     */
    private val theme by lazy { IceThemeUtils(context) }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time, so a wrong host shows up before any button can be tapped.
        listener = context as? MobileKeyLandingFragmentListener
            ?: throw RuntimeException("$context must implement MobileKeyLandingFragmentListener")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextViewPlus>(R.id.landingTitle).text = getIceDescription(context, IDNodes.ID_MOBILE_KEY_LANDING_TITLE)
        view.findViewById<TextViewPlus>(R.id.landingSubtitle).text = getIceDescription(context, IDNodes.ID_MOBILE_KEY_LANDING_SUBTITLE)
        view.findViewById<TextViewPlus>(R.id.landingText).text = getIceDescription(context, IDNodes.ID_MOBILE_KEY_LANDING_TEXT)
        view.findViewById<ActiveButtonPlus>(R.id.startKeyCreationBtn).apply {
            text = getIceDescription(context, IDNodes.ID_MOBILE_KEY_LANDING_BUTTON_TEXT)
            background = theme.rectRoundCornerActiveColor(context)
            // The listener is always set here, because onAttach runs before onViewCreated.
            setOnClickListener { listener.startKeyCreationButtonClicked() }
        }
    }
}
