/*
 * Opens StoreItemDetailDialogFragment for one StoreItem when its view is tapped. The item, its
 * name as title, the upsell flag and an edit flag go in as arguments, and both listeners are
 * handed to the dialog so it can report back. The dialog is shown in the fragment's child manager
 * under its TAG, and a later tap looks up that tag to tell whether one is already open.
 */
package com.tornelia.icedroidplus.core.utility.listeners;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;

/**
 * Opens a store item's detail dialog, where the guest picks its options and adds it to the cart;
 * given an updated-listener it edits an item already in the cart instead.
 */
public class StoreItemAddListener implements View.OnClickListener {

    private final Fragment fragment;
    private final StoreItem item;
    private final boolean isUpSell;
    private final StoreItemDetailDialogFragment.OnStoreItemUpdatedListener onStoreItemUpdatedListener;
    private final StoreItemDetailDialogFragment.OnUpSellItemAddedListener onUpSellItemAddedListener;

    public StoreItemAddListener(Fragment fragment, StoreItem item, boolean isUpSell,
                                StoreItemDetailDialogFragment.OnStoreItemUpdatedListener onStoreItemUpdatedListener,
                                StoreItemDetailDialogFragment.OnUpSellItemAddedListener onUpSellItemAddedListener) {
        this.fragment = fragment;
        this.item = item;
        this.isUpSell = isUpSell;
        this.onStoreItemUpdatedListener = onStoreItemUpdatedListener;
        this.onUpSellItemAddedListener = onUpSellItemAddedListener;
    }

    @Override
    public void onClick(View view) {
        // A detached fragment has no usable child manager, and a dialog already under the TAG
        // means one is open; in either case the tap does nothing.
        if (!fragment.isAdded() || fragment.getChildFragmentManager().findFragmentByTag(StoreItemDetailDialogFragment.TAG) != null) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        args.putString("title", item.name);
        args.putBoolean("upsell", isUpSell);
        // Edit mode is derived: it is true exactly when an updated-listener was given and false
        // when adding a new item.
        args.putBoolean("edit", onStoreItemUpdatedListener != null);
        StoreItemDetailDialogFragment dialog = new StoreItemDetailDialogFragment();
        dialog.setArguments(args);
        dialog.setOnStoreItemUpdatedListener(onStoreItemUpdatedListener);
        dialog.setOnUpSellItemAddedListener(onUpSellItemAddedListener);
        dialog.show(fragment.getChildFragmentManager(), StoreItemDetailDialogFragment.TAG);
    }
}
