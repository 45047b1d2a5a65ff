// Stands in for sectionedrecyclerviewadapter's Section (library not served): one block of a
// sectioned list, an optional header followed by its content items.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {

    final SectionParameters parameters;
    private boolean hasHeader;

    protected Section(SectionParameters parameters) {
        this.parameters = parameters;
        hasHeader = parameters.headerResourceId != null;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    /** The number of content items (the header not counted). */
    public abstract int getContentItemsTotal();

    /** The rows this section takes in the list: its items and, when shown, its header. */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader ? 1 : 0);
    }

    /** Builds an item view, for sections whose parameters say they provide them. */
    public View getItemView(ViewGroup parent) {
        throw new UnsupportedOperationException("The section must provide its item views");
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** Binds the item at this position of the section's content. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("The section has no header view holder");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        throw new UnsupportedOperationException("The section has no footer view holder");
    }
}
