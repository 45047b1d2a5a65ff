/*
 * A reservation-list section for current stays. Its header shows neither the title nor the
 * past-section separator, and its rows are ordered by check-in time, newest first.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation

/**
 * The checked-in stays, first in the list; it has no separator above its header.
 */
class CurrentReservationsSection(
    onItemClickListener: (ReservationsSection, index: Int) -> Unit
) : ReservationsSection(onItemClickListener) {

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        // Only the upcoming section has a title (reservationListSectionTitleUpcoming).
        holder.itemView.findViewById<TextViewPlus>(R.id.sectionTitle).visibility = View.GONE
        // Set explicitly because header views can be recycled, and another section may have made
        // the separator visible.
        holder.itemView.findViewById<View>(R.id.pastSectionSeparator).visibility = View.GONE
    }

    /** The latest check-in first. */
    override fun sortData(list: List<Reservation>): List<Reservation> = list.sortedByDescending { it.checkInTime }
}
