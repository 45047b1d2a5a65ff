/*
 * Shows the ID-verification landing screen: every text on it comes from getIceDescription keys,
 * and it hands off the user's two choices. Confirming is passed to the host activity through the
 * listener interface, while the back arrow finishes that activity. onAttach sets the listener
 * before the view exists, so the host must implement the interface or attaching fails. The terms
 * line is one spannable string with two bold parts joined by a plain connector.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription

internal class IdVerificationLandingFragment : Fragment() {

    internal interface IdVerificationLandingFragmentListener {
        fun acceptIdValidationButtonClicked()
    }

    /**
     * Set in onAttach, which the fragment lifecycle runs before onViewCreated, so it is
     * initialised by the time the confirm click handler exists.
     */
    private lateinit var listener: IdVerificationLandingFragmentListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_id_verification_landing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val idvHotelNameTextView = requireView().findViewById<TextViewPlus>(R.id.idvHotelName)
        idvHotelNameTextView.text = requireContext().getIceDescription("landingSubtitle")

        val idvTitleTextView = requireView().findViewById<TextViewPlus>(R.id.idvTitle)
        idvTitleTextView.text = requireContext().getIceDescription("landingTitle")

        val idvDescription = requireView().findViewById<TextViewPlus>(R.id.idvDescription)
        idvDescription.text = requireContext().getIceDescription("landingText")

        val termsAndConditions = requireView().findViewById<TextViewPlus>(R.id.idvTermsAndConditions)
        // The connector is padded with one space on each side, so the result reads "<terms> <and>
        // <privacy>" without the words running together.
        val termsAndConditionsAnd = " ${requireContext().getIceDescription("landingAnd")} "
        // SPAN_EXCLUSIVE_EXCLUSIVE limits each bold span to its own appended text, so the
        // connector appended next stays regular weight.
        termsAndConditions.text = SpannableStringBuilder()
            .append(requireContext().getIceDescription("landingTermsAndConditions"), StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            .append(termsAndConditionsAnd)
            .append(requireContext().getIceDescription("landingPrivacyPolicy"), StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val confirmButton = requireView().findViewById<TextViewPlus>(R.id.confirmButton)
        confirmButton.text = requireContext().getIceDescription("landingConfirmationButton")
        confirmButton.setOnClickListener {
            listener.acceptIdValidationButtonClicked()
        }

        val cancelButton = requireView().findViewById<ImageView>(R.id.arrowBack)
        // This finishes the whole hosting activity rather than popping back within it, so backing
        // out ends the verification flow.
        cancelButton.setOnClickListener {
            requireActivity().finish()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The context here is the host activity, which must implement the listener. Otherwise
        // attaching throws a RuntimeException that names the context.
        if (context is IdVerificationLandingFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement IdVerificationLandingFragmentListener")
        }
    }
}
