/*
 * Shows the first screen of manual reservation import, which lets the user choose import by code
 * or by phone. The view comes from one layout, with a stub filled in by a second layout before
 * onViewCreated looks up the two choice cards, icons and labels. Each card replaces this screen in
 * the parent's fragmentContainer with the matching next screen and adds the change to the back
 * stack, so the parent's back handling returns here. Icons are themed, labels come from
 * getIceDescription keys, and each resume reports the screen to MobileKeyEventHandler.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.view.ViewStub
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

class ReservationImportLandingFragment : Fragment() {

    /**
     * Lazy, so IceThemeUtils is created at first use in onViewCreated, when the fragment already
     * has a context, not when the fragment is constructed.
     */
    private val theme by lazy { IceThemeUtils(context) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_reservation_import, container, false).apply {
            // The stub is inflated right away, so the cards and labels from the method layout
            // exist by the time onViewCreated and setIceDescriptions look them up.
            findViewById<ViewStub>(R.id.manualImportInputs).apply {
                layoutResource = R.layout.fragment_reservation_import_method
                inflate()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<MaterialCardView>(R.id.importByCodeContainer)!!.setOnClickListener {
            // The parent manager is the controller's child manager, whose container id is
            // fragmentContainer; the back stack entry lets the controller's onBackPressed pop back
            // to this screen.
            parentFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragmentContainer,
                    ReservationImportByCodeFragment()
                )
                .addToBackStack("ReservationImportByCodeFragment")
                .commit()
        }
        view.findViewById<MaterialCardView>(R.id.importByPhoneContainer)!!.setOnClickListener {
            parentFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragmentContainer,
                    ReservationImportValidatePhoneFragment()
                )
                .addToBackStack("ReservationImportValidatePhoneFragment")
                .commit()
        }

        view.findViewById<ImageView>(R.id.importIcon)!!
            .setImageDrawable(theme.iconInfoScreen(context, R.drawable.ic_calendar_import))

        // This one drawable object, tinted with the very light active color, becomes the
        // background of both option icons.
        val roundBg =
            ContextCompat.getDrawable(requireContext(), R.drawable.round_bg) as GradientDrawable
        roundBg.setColor(theme.getVeryLightActiveBgColor())
        view.findViewById<ImageView>(R.id.importByCodeIconView)!!.background = roundBg
        view.findViewById<ImageView>(R.id.importByCodeIconView)!!.imageTintList =
            ColorStateList.valueOf(theme.getActiveTextColor())

        view.findViewById<ImageView>(R.id.importByPhoneIconView)!!.background = roundBg
        view.findViewById<ImageView>(R.id.importByPhoneIconView)!!.imageTintList =
            ColorStateList.valueOf(theme.getActiveTextColor())

        // The action area from the shared layout is hidden here, because the two cards are the
        // only way forward from this screen.
        view.findViewById<View>(R.id.importReservationActions)!!.visibility = View.GONE

        setIceDescriptions()
    }

    override fun onResume() {
        // Runs on every resume, including when the user comes back from a later screen, and only
        // when an activity is attached.
        super.onResume()
        activity?.let {
            MobileKeyEventHandler.getInstance().onReservationManualImportLandingScreen(it)
        }
    }

    /**
     * The view is forced non-null, so this must run only while the view exists, as it does from
     * onViewCreated.
     */
    private fun setIceDescriptions() {
        view?.findViewById<TextViewPlus>(R.id.manualImportTitle)!!
            .text = getIceDescription(context, "reservationManualImportLandingHeaderTitle")

        view?.findViewById<TextViewPlus>(R.id.manualImportSubtitle)!!
            .text = getIceDescription(context, "reservationManualImportLandingHelp")

        view?.findViewById<TextViewPlus>(R.id.importByCodeLabel)!!
            .text = getIceDescription(context, "reservationManualImportLandingByCode")

        view?.findViewById<TextViewPlus>(R.id.importByPhoneLabel)!!
            .text = getIceDescription(context, "reservationManualImportLandingByPhone")
    }
}
