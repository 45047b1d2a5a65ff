/*
 * Shows one of five check-in states by setting a localized text and a coloured dot at the label's
 * start. Each as… method picks a colour resource and a description key under mobileKey and hands
 * them to show. show replaces any earlier text and dot.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

/** A reservation's check-in state in the reservation list: a coloured dot and the state's text. */
class CheckInStatusLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextViewPlus(context, attrs) {

    fun asCanCheckIn() = show(R.color.orange_light, "requestCheckInActionButton")

    fun asUpcoming() = show(R.color.blue_light, "statusNotCheckedIn")

    fun asMobileKey() = show(R.color.green_light, "mobileKeyTitle")

    fun asCheckedIn() = show(R.color.green_light, "statusCheckedIn")

    fun asCheckedOut() = show(R.color.gray_light, "statusCheckedOut")

    private fun show(@ColorRes colour: Int, descriptionKey: String) {
        text = IceDescriptions.get(context, "mobileKey", descriptionKey)
        val dot = IceThemeUtils().statusIndicator(ContextCompat.getColor(context, colour))
        // Dot and gap are both half the text size in pixels: 30 px text gives a 15×15 dot with 15
        // px padding. The bounds must be set because setCompoundDrawablesRelative uses them as
        // they are.
        val size = textSize.toInt() / 2
        dot.setBounds(0, 0, size, size)
        compoundDrawablePadding = size
        setCompoundDrawablesRelative(dot, null, null, null)
    }
}
