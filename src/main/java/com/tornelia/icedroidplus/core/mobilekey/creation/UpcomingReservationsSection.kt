/*
 * Configures the upcoming-reservations section of a list. Its header gets a localized title and
 * has its past-section separator hidden, and its footer is a separator view holder. Reservations
 * are ordered by check-in time ascending, then check-out time descending, then hotel name.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription

class UpcomingReservationsSection(
    onItemClickListener: (ReservationsSection, index: Int) -> Unit
) : ReservationsSection(onItemClickListener) {

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
        with (holder) {
            (itemView.findViewById<TextViewPlus>(R.id.sectionTitle) as? TextView)?.text =
                getIceDescription(node = "reservationListSectionTitleUpcoming")
            // The view is looked up without a null check, so the header layout must contain
            // pastSectionSeparator.
            itemView.findViewById<View>(R.id.pastSectionSeparator).visibility = View.GONE
        }
    }

    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder =
        ReservationsListSeparatorView(view)

    /**
     * For example, with equal check-in times, a stay ending on day 5 sorts before one ending on
     * day 3. compareValues puts nulls first, and sortedWith is stable, so full ties keep their
     * input order.
     */
    override fun sortData(list: List<Reservation>): List<Reservation> =
        list.sortedWith(Comparator<Reservation> { res1, res2 ->
            var result = compareValues(res1.checkInTime, res2.checkInTime)
            if (result == 0) {
                // Sort by check out time descending in case of same check in time
                result = compareValues(res2.checkOutTime, res1.checkOutTime)
            }
            if (result == 0) {
                // Sort by hotel name in case of same check in and checkout time
                result = compareValues(res1.hotel.name, res2.hotel.name)
            }
            result
        })
}
