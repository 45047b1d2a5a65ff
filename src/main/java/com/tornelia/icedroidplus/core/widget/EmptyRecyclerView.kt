/*
 * Keeps a RecyclerView and a separate empty view in opposite visibility: the empty view shows, and
 * the list is gone, only when the adapter is missing or has no items and the progress flag is off.
 * An observer on the current adapter reruns this check on full changes, inserts and removals; with
 * no empty view set, the check does nothing.
 */
package com.tornelia.icedroidplus.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var emptyView: View? = null

    /**
     * Starts true, so the empty view stays hidden until this is cleared.
     */
    private var isProgressShowing = true

    private fun updateEmptyViewVisibility() {
        emptyView?.let {
            val isEmpty = adapter == null || adapter?.itemCount == 0
            val shouldShowEmptyView = isEmpty && !isProgressShowing
            it.visibility = if (shouldShowEmptyView) View.VISIBLE else View.GONE
            visibility = if (shouldShowEmptyView) View.GONE else View.VISIBLE
        }
    }

    private val observer: AdapterDataObserver = object : AdapterDataObserver() {
        override fun onChanged() {
            super.onChanged()
            updateEmptyViewVisibility()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            super.onItemRangeInserted(positionStart, itemCount)
            updateEmptyViewVisibility()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            super.onItemRangeRemoved(positionStart, itemCount)
            updateEmptyViewVisibility()
        }
    }

    /**
     * Only stores the flag; visibility changes at the next adapter notification or setEmptyView
     * call.
     */
    fun setProgressShowing(isShowing: Boolean) {
        isProgressShowing = isShowing
    }

    override fun setAdapter(adapter: Adapter<*>?) {
        val oldAdapter = getAdapter()
        super.setAdapter(adapter)
        // Moving the observer from the old adapter to the new one stops a replaced adapter from
        // toggling this view.
        oldAdapter?.unregisterAdapterDataObserver(observer)
        adapter?.registerAdapterDataObserver(observer)
    }

     fun setEmptyView(view: View){
        emptyView = view
        updateEmptyViewVisibility()
    }
}
