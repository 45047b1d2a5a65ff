/*
 * Each animation frame's value becomes the credit card panel's background colour, and nothing
 * happens once the fragment's view is gone.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.animation.ValueAnimator
import android.widget.LinearLayout

import com.tornelia.icedroidplus.core.R

internal class CreditCardPanelColorUpdateListener(private val fragment: ReservationDetailsFragment) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // animatedValue must be an Int colour, or the cast throws.
        fragment.view?.findViewById<LinearLayout>(R.id.creditCardPanel)
            ?.setBackgroundColor(animator.animatedValue as Int)
    }
}
