/*
 * Builds the bubble once in init as a styled text view inside a non-focusable popup. show places
 * it at a vertical offset computed from the anchor's position in its window.
 */
package com.tornelia.icedroidplus.core.widget

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

/**
 * A small bubble next to the messages button saying there are new messages; a tap closes it.
 * show(anchor, gravity) puts it below the anchor for Gravity.TOP and above it for Gravity.BOTTOM.
 */
class NewMessagesPopupWindow(activity: Activity) : PopupWindow(
    TextViewPlus(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false
) {

    init {
        val theme = IceThemeUtils(activity)
        (contentView as TextViewPlus).apply {
            text = IceDescriptions.get("profile", "messagesLabel")
            background = theme.rectRoundCornerActiveColor(activity)
            setTextColor(theme.activeBgFontColor)
            // 8 dp converted to pixels and truncated, e.g. 21 px at density 2.625.
            val padding = (8 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            setOnClickListener { dismiss() }
        }
        isOutsideTouchable = true
    }

    fun show(anchor: View, gravity: Int) {
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        // The mask drops horizontal bits, so BOTTOM|END still counts as bottom. For BOTTOM, y is
        // measured from the window's bottom: root height 1920 and anchor top 1700 give 220, so the
        // bubble's bottom meets the anchor's top. Any other gravity puts the bubble's top at the
        // anchor's bottom.
        val y = if (gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM)
            anchor.rootView.height - location[1]
        else
            location[1] + anchor.height
        showAtLocation(anchor, gravity, 0, y)
    }
}
