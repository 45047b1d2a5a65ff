/*
 * Shows one reservation as a list card. The constructor sets the click listener, themed location
 * icon and card background once per holder. bind then overwrites every text and the status label
 * from a Reservation, so it can run again for another reservation.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView

import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.tornelia.icedroidplus.core.mobilekey.util.printPeriodStringTo
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.widget.CheckInStatusLabel
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState

class ReservationListItem(itemView: View, onItemClickListener: View.OnClickListener
) : ReservationListViewHolder(itemView) {

    /**
     * Built on first use, which happens in the init block, from the item view's context.
     */
    private val theme: IceThemeUtils by lazy { IceThemeUtils(itemView.context) }

    init {
        itemView.setOnClickListener(onItemClickListener)

        itemView.findViewById<ImageView>(R.id.locationIcon).let {
            it.setImageDrawable(
                theme.iconHotelLocationReservationListItem(itemView.context, R.drawable.ic_location)
            )
        }

        (itemView as CardView).setCardBackgroundColor(
            theme.listItemActiveCardViewBgSelector(itemView.context)
        )
    }

    override fun bind(reservation: Reservation) {
        // Putting the holder in the view's tag lets code that has only the view reach this holder.
        itemView.tag = this

        itemView.findViewById<TextViewPlus>(R.id.hotelNameView).text = reservation.hotel.name

        // The room line is filled only for a checked-in reservation with a non-blank room number,
        // as the roomLabel text, a space, then the number. Otherwise it is set to an empty string,
        // so text from an earlier bind does not remain.
        itemView.findViewById<TextViewPlus>(R.id.roomNumberView).text =
            reservation.takeIf { !reservation.roomNumber.isNullOrBlank() && reservation.state == AllatroReservationState.CHECKED_IN }
                ?.let {
                    "${getIceDescription(itemView.context, "roomLabel")} ${reservation.roomNumber}"
                } ?: ""

        // The stay period is printed in the hotel's time zone, parsed from the reservation itself.
        itemView.findViewById<TextViewPlus>(R.id.stayTime).text =
            printPeriodStringTo(
                reservation.checkInTime,
                reservation.checkOutTime,
                itemView.context,
                parseHotelTimeZone(reservation)
            )

        itemView.findViewById<TextViewPlus>(R.id.cityNameLabel).text = reservation.hotel.city

        // States before check-in show can-check-in when canCheckIn is true, else upcoming. A
        // checked-in reservation shows mobile key once isKeyCreated is true, else checked in.
        // Checked-out, archived and canceled all show checked out. Any other state leaves the
        // label as an earlier bind set it.
        when (reservation.state) {
            AllatroReservationState.PRE_CHECKED_IN,
            AllatroReservationState.RESERVED,
            AllatroReservationState.PENDING -> {
                if (reservation.canCheckIn)
                    itemView.findViewById<CheckInStatusLabel>(R.id.reservationStateLabel).asCanCheckIn()
                else
                    itemView.findViewById<CheckInStatusLabel>(R.id.reservationStateLabel).asUpcoming()
            }
            AllatroReservationState.CHECKED_IN -> {
                if (reservation.isKeyCreated)
                    itemView.findViewById<CheckInStatusLabel>(R.id.reservationStateLabel).asMobileKey()
                else
                    itemView.findViewById<CheckInStatusLabel>(R.id.reservationStateLabel).asCheckedIn()
            }
            AllatroReservationState.CHECKED_OUT,
            AllatroReservationState.ARCHIVED,
            AllatroReservationState.CANCELED -> {
                itemView.findViewById<CheckInStatusLabel>(R.id.reservationStateLabel).asCheckedOut()
            }
            else -> Unit
        }
    }
}
