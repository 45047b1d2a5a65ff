/*
 * Reads its arguments once in onViewCreated and fills the views. The host then pushes key-loading
 * and countdown changes through the two public methods. isKeyLoading keeps the last loading state,
 * so a view created after a call still shows it. The countdown text is not kept and appears with
 * the next update.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription

/**
 * "Hold your phone near the lock": the room (or common area) being opened, the key's loading progress and
 * the seconds left before scanning pauses. Arguments: show_aah_logo, room_number, is_common_area.
 */
class DigitalKeyOpeningFragment : Fragment(R.layout.fragment_digital_key_opening) {

    /**
     * Kept in a field, not in the arguments. The default no-op makes a click before
     * setHowToButtonListener do nothing.
     */
    private var howToButtonListener: () -> Unit = {}
    private var isKeyLoading = true

    fun setHowToButtonListener(listener: () -> Unit) {
        howToButtonListener = listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<View>(R.id.assaAbloyLogo).visibility =
            if (args.getBoolean("show_aah_logo")) View.VISIBLE else View.GONE
        view.findViewById<TextViewPlus>(R.id.lockName).text = args.getString("room_number").let {
            // A common area shows its name alone. A room shows the roomLabel text, a space and the
            // number, e.g. roomLabel then 204.
            if (args.getBoolean("is_common_area")) it else "${getIceDescription(context, "roomLabel")} $it"
        }
        view.findViewById<TextViewPlus>(R.id.lockOpeningTitle).text = getIceDescription(context, "lockOpeningViewTitle")
        view.findViewById<TextViewPlus>(R.id.howToUseBtn).apply {
            text = getIceDescription(context, "lockOpeningViewHowToUseButton")
            setOnClickListener { howToButtonListener() }
        }
        toggleKeyLoadingProgress(isKeyLoading)
    }

    fun toggleKeyLoadingProgress(isLoading: Boolean) {
        isKeyLoading = isLoading
        // view is null before the view exists and after it is destroyed; the call then only stores
        // the flag.
        view?.findViewById<ProgressBar>(R.id.keyLoadingProgress)?.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun updateTimerCountdown(seconds: Int) {
        view?.findViewById<TextViewPlus>(R.id.timeRemaining)?.text =
            "${getIceDescription(context, "lockOpeningViewTimeRemaining")} $seconds"
    }
}
