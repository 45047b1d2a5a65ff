/*
 * Helpers for manual-import form fields. validateInput runs a caller-supplied check on an
 * EditText, then tints it with the theme font colour if the check passes, or red with an optional
 * shake if it fails. The selector helpers build checked-state colours and left or right button
 * backgrounds from IceThemeUtils colours. Each background pairs two bordered rounded rectangles
 * from rectRoundCornerFormButton.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.util.StateSet
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

/**
 * Returns the validator's result unchanged, so callers can combine several fields. Pass animate =
 * false to only retint without shaking.
 */
fun EditText.validateInput(iceThemeUtils: IceThemeUtils, animate: Boolean, validator: (Editable) -> Boolean): Boolean {
    val isValid = validator(text)

    if (isValid) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(iceThemeUtils.contentBgFontColor))
    } else {
        ViewCompat.setBackgroundTintList(
            this,
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red))
        )

        if (animate) {
            val shake = AnimationUtils.loadAnimation(context, R.anim.shake)
            startAnimation(shake)
        }
    }

    return isValid
}

/**
 * State lists match in order, so the checked entry must stay ahead of WILD_CARD. WILD_CARD matches
 * every state and would otherwise hide the checked colour.
 */
fun IceThemeUtils.checkedColorsSelector() = ColorStateList(
    arrayOf(
        intArrayOf(android.R.attr.state_checked), // checked
        StateSet.WILD_CARD
    ),
    intArrayOf(
        contentBgFontColor, // checked
        mediumContentBgFontColor
    )
)

/**
 * Both rectangles use a 3 dp radius on the left corners and differ only in fill: separatorBgColor
 * versus contentBgColor.
 */
fun IceThemeUtils.bgLeftCheckedSelector(context: Context): Drawable = checkedSelector(
    rectRoundCornerFormButton(
        context, 3, IceThemeUtils.CornerRadiusOrientation.LEFT_CORNERS, separatorBgColor
    ),
    rectRoundCornerFormButton(
        context, 3, IceThemeUtils.CornerRadiusOrientation.LEFT_CORNERS, contentBgColor
    )
)

/**
 * This mirrors bgLeftCheckedSelector, with the same fills on the right corners.
 */
fun IceThemeUtils.bgRightCheckedSelector(context: Context): Drawable = checkedSelector(
    rectRoundCornerFormButton(
        context, 3, IceThemeUtils.CornerRadiusOrientation.RIGHT_CORNERS, separatorBgColor
    ),
    rectRoundCornerFormButton(
        context, 3, IceThemeUtils.CornerRadiusOrientation.RIGHT_CORNERS, contentBgColor
    )
)

private fun IceThemeUtils.rectRoundCornerFormButton(
    context: Context,
    radius: Int,
    orientation: IceThemeUtils.CornerRadiusOrientation,
    colorValue: Int): Drawable {

    // Both gradient stops are the same colour, so the result is a solid fill.
    val gradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.BOTTOM_TOP,
        intArrayOf(colorValue, colorValue)
    )
    // The 1 dp border always uses separatorBgColor, whatever the fill colour.
    gradientDrawable.setStroke(IceThemeUtils.dpToPx(context, 1), separatorBgColor)
    // ALL_CORNERS sets one uniform radius, while the left and right cases set per-corner arrays.
    // In every case the radius is given in dp and converted to pixels.
    when (orientation) {
        IceThemeUtils.CornerRadiusOrientation.ALL_CORNERS -> gradientDrawable.cornerRadius =
            IceThemeUtils.dpToPx(context, radius).toFloat()
        IceThemeUtils.CornerRadiusOrientation.LEFT_CORNERS ->
            gradientDrawable.cornerRadii = IceThemeUtils.leftRadii(context, radius)
        IceThemeUtils.CornerRadiusOrientation.RIGHT_CORNERS ->
            gradientDrawable.cornerRadii = IceThemeUtils.rightRadii(context, radius)
    }

    return gradientDrawable
}
