/*
 * Adds the gap as a top offset to every item except the first, so n items get n − 1 gaps.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.annotation.DimenRes
import androidx.recyclerview.widget.RecyclerView

/** Leaves a gap (the given dimension) between a list's items, none above the first one. */
class ListItemsGapDecoration(@DimenRes gapRes: Int, context: Context) : RecyclerView.ItemDecoration() {

    private val gap = context.resources.getDimensionPixelSize(gapRes)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Position 0 and NO_POSITION (-1, e.g. a view being removed) get no offset, since
        // RecyclerView zeroes outRect before each call. Example: an 8 px gap gives tops of 0, 8
        // and 8.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = gap
        }
    }
}
