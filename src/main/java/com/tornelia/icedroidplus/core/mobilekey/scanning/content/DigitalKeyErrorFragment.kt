/*
 * Shows the digital-key error screen. Once the view exists, it fills three text views with strings
 * from getIceDescription, shows or hides the logo from a boolean argument, and makes the how-to
 * button start HowToUseDigitalKeyActivity.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.HowToUseDigitalKeyActivity
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import android.widget.TextView

class DigitalKeyErrorFragment : Fragment() {

    companion object {
        const val ARG_SHOW_AAH_LOGO = "show_aah_logo"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_digital_key_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setIceDescriptions()

        // If there are no arguments, or the key is absent, the result is false. The logo is then
        // GONE, so it takes no layout space at all.
        val assaLogoVisible = arguments?.getBoolean(ARG_SHOW_AAH_LOGO) ?: false
        view.findViewById<View>(R.id.assaAbloyLogo).visibility = if (assaLogoVisible) View.VISIBLE else View.GONE

        view.findViewById<View>(R.id.howToUseBtn).setOnClickListener {
            startActivity(Intent(context, HowToUseDigitalKeyActivity::class.java))
        }
    }

    /**
     * requireView throws if the view does not exist yet. This is safe to call from onViewCreated,
     * but not from onCreate or earlier.
     */
    private fun setIceDescriptions() {
        requireView().findViewById<TextView>(R.id.mobileKeyErrorTitle).text = getIceDescription(context, "lockOpeningViewError")
        requireView().findViewById<TextView>(R.id.timeRemainingCaption).text = getIceDescription(context, "lockOpeningViewTimeRemaining")
        requireView().findViewById<TextView>(R.id.howToUseBtn).text = getIceDescription(context, "lockOpeningViewHowToUseButton")
    }
}
