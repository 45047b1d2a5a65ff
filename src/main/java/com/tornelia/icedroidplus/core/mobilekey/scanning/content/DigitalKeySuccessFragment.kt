/*
 * Shows one title, the lockOpeningViewSuccess text, set when the view is created. It reads no
 * arguments, keeps no state and handles no input.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription

/** The lock opened. */
class DigitalKeySuccessFragment : Fragment(R.layout.fragment_digital_key_success) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextViewPlus>(R.id.lockOpenedTitle).text = getIceDescription(context, "lockOpeningViewSuccess")
    }
}
