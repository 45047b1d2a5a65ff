/*
 * Runs at points in an animation on the reservation details screen. On start it queues a scroll
 * toward the bottom of the screen. On end it gives the credit card panel its themed drawable. On
 * end or cancel it reloads the reservation from the view model's cache.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.content.res.ResourcesCompat

import com.tornelia.icedroidplus.core.R

internal class CreditCardPanelAnimatorListener(private val fragment: ReservationDetailsFragment) : AnimatorListenerAdapter() {
    override fun onAnimationStart(animation: Animator?) {
        // A missing fragment view or scroll view throws here. post runs the scroll later, from the
        // view's message queue.
        fragment.view?.findViewById<ScrollView>(R.id.scrollView)!!
            .post(
                ScrollToBottomRunnable(
                    fragment
                )
            )
    }

    override fun onAnimationEnd(animation: Animator?) {
        fragment.view?.findViewById<LinearLayout>(R.id.creditCardPanel)
            ?.background = ResourcesCompat.getDrawable(
            fragment.resources,
            R.drawable.bg_credit_card_panel,
            fragment.requireActivity().theme
        )
        fragment.viewModel.getReservationFromCache(fragment.reservationId)
    }

    override fun onAnimationCancel(animation: Animator?) {
        // Android also calls onAnimationEnd after a cancel, so a cancelled animation reads the
        // cache twice.
        fragment.viewModel.getReservationFromCache(fragment.reservationId)
    }
}
