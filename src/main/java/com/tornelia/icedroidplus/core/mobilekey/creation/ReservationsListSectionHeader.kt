package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The header row of a section of the reservation list (view_reservations_list_section_header). */
class ReservationsListSectionHeader(view: View) : RecyclerView.ViewHolder(view)
