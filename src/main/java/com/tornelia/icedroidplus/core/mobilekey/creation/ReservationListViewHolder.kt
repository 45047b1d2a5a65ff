/*
 * A base row type for the reservation list; subclasses fill their views from one Reservation in
 * bind.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation

/** A row of the reservation list that shows one reservation. */
abstract class ReservationListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(reservation: Reservation)
}
