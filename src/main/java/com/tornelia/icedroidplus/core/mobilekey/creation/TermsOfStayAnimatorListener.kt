/*
 * Once the terms-of-stay animation ends, the terms container's background is cleared to none, and
 * nothing happens if the fragment's view is gone.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.LinearLayout

import com.tornelia.icedroidplus.core.R

internal class TermsOfStayAnimatorListener(private val fragment: ReservationDetailsFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator?) {
        fragment.view?.findViewById<LinearLayout>(R.id.termsOfStayContainer)
            ?.background = null
    }
}
