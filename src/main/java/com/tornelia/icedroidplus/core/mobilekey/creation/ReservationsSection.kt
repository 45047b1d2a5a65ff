/*
 * Shows one sorted group of reservations as a section in a sectioned RecyclerView adapter, with
 * subclasses choosing the sort order and how the header is bound. updateData stores the sorted
 * list and shows the header only when there are items. Rows are inflated and themed here, and a
 * tap reports this section and a position back through onReservationSelected.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters

abstract class ReservationsSection constructor(private val onReservationSelected: (ReservationsSection, Int) -> Unit) :
    Section(SectionParameters.builder()
        .itemViewWillBeProvided()
        .headerResourceId(R.layout.view_reservations_list_section_header)
        .build()) {

    init {
        // The header starts hidden and is shown only once updateData receives a non-empty list.
        setHasHeader(false)
    }

    private var reservationList: List<Reservation> = emptyList()

    override fun getContentItemsTotal(): Int {
        return reservationList.size
    }

    override fun getItemView(parent: ViewGroup?): View {
        val root = LayoutInflater.from(parent?.context).inflate(R.layout.item_reservation, parent, false)
        val theme = IceThemeUtils(root.context)
        // The cast to GradientDrawable makes setColor available, so round_bg must inflate to that
        // type or this throws ClassCastException.
        val drawable = ContextCompat.getDrawable(root.context, R.drawable.round_bg) as GradientDrawable
        drawable.setColor(theme.veryLightActiveBgColor)
        root.findViewById<ImageView>(R.id.hotelImage).background = drawable
        root.findViewById<ImageView>(R.id.hotelImage).imageTintList = ColorStateList.valueOf(theme.activeTextColor)
        root.findViewById<TextViewPlus>(R.id.stayTime).setTextColor(theme.mediumContentBgFontColor)
        return root
    }

    override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
        return ReservationListItem(view) {
            // This relies on the tapped view's tag holding its ViewHolder; the position is read at
            // tap time, so it reflects any moves since binding.
            val itemViewHolder = it.tag as RecyclerView.ViewHolder
            onReservationSelected(this@ReservationsSection, itemViewHolder.adapterPosition)
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReservationListItem) {
            // The position indexes the sorted reservationList, and holders of any other type are
            // skipped.
            holder.bind(reservationList[position])
        }
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return ReservationsListSectionHeader(view).apply {
            val theme = IceThemeUtils(view.context)
            itemView.findViewById<View>(R.id.pastSectionSeparator).setBackgroundColor(theme.separatorBgColor)
        }
    }

    abstract override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder)

    open fun updateData(list: List<Reservation>) {
        // For example, an empty list hides the header and gives zero content items.
        setHasHeader(list.isNotEmpty())
        // This method does not notify the adapter itself, so callers must refresh the view after
        // updating.
        reservationList = sortData(list)
    }

    abstract fun sortData(list: List<Reservation>): List<Reservation>

    /**
     * Indexes the sorted list, so the same position maps to the same reservation as in binding;
     * out-of-range positions throw IndexOutOfBoundsException.
     */
    fun getReservationByPosition(position: Int): Reservation {
        return reservationList[position]
    }
}
