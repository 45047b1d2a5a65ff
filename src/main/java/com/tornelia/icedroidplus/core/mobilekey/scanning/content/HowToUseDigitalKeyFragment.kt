/*
 * Fills a title and a text from getIceDescription when the view is created. It reads no arguments,
 * keeps no state, and takes part in back handling through OnBackPressable.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.OnBackPressable

/** How to open a door with the phone. Back closes it (its host pops it). */
class HowToUseDigitalKeyFragment : Fragment(R.layout.fragment_how_to_use_digital_key), OnBackPressable {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextViewPlus>(R.id.howToUseTitle).text = getIceDescription(context, "howToUseTitle")
        view.findViewById<TextViewPlus>(R.id.howToUseText).text = getIceDescription(context, "howToUseText")
    }

    /**
     * Returns true on every back press. The screen holds nothing that would have to be saved
     * first.
     */
    override fun onBackPressed(): Boolean = true
}
