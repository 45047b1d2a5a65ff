package com.tornelia.icedroidplus.core.mobilekey.creation

import android.widget.ScrollView

import com.tornelia.icedroidplus.core.R

internal class ScrollToBottomRunnable(private val fragment: ReservationDetailsFragment) : Runnable {
    // Scrolls down by the scroll view's own height to bring the bottom content into view.
    override fun run() {
        // The view and scroll view are forced non-null, so this throws if the fragment's view is
        // gone before the post runs.
        fragment.view?.findViewById<ScrollView>(R.id.scrollView)!!
            .smoothScrollTo(
                0,
                fragment.view?.findViewById<ScrollView>(R.id.scrollView)!!.height
            )
    }
}
