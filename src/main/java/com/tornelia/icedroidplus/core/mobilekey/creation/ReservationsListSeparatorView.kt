package com.tornelia.icedroidplus.core.mobilekey.creation

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A separator row below a section of the reservation list. */
class ReservationsListSeparatorView(view: View) : RecyclerView.ViewHolder(view)
