/*
 * Binds store items to rows of store_item_layout for a menu or upsell list. Each bind sets the
 * name, shows the description only when it has text, and shows either the formatted price or the
 * complimentary label. It also attaches one StoreItemAddListener to both the add button and the
 * whole row, carrying the hosting fragment, the upsell flag and the optional upsell callback.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;
import com.tornelia.icedroidplus.core.utility.listeners.StoreItemAddListener;

import java.math.BigDecimal;
import java.util.List;

/**
 * The items of a store menu or upsell category: name, description and price; a tap on the item or
 * its add button opens its detail dialog from the screen showing the list.
 */
public class StoreItemsAdapter extends BaseAdapter {

    private final Fragment fragment;
    private final List<StoreItem> items;
    private final boolean isUpSell;
    /**
     * May be null; the three-argument constructor passes null.
     */
    private final StoreItemDetailDialogFragment.OnUpSellItemAddedListener onUpSellItemAddedListener;
    private final IceThemeUtils theme = new IceThemeUtils();

    public StoreItemsAdapter(Fragment fragment, List<StoreItem> items, boolean isUpSell) {
        this(fragment, items, isUpSell, null);
    }

    public StoreItemsAdapter(Fragment fragment, List<StoreItem> items, boolean isUpSell,
                             StoreItemDetailDialogFragment.OnUpSellItemAddedListener onUpSellItemAddedListener) {
        this.fragment = fragment;
        this.items = items;
        this.isUpSell = isUpSell;
        this.onUpSellItemAddedListener = onUpSellItemAddedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public StoreItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rebound in full below, so no value from a previous item is left
        // behind.
        View row = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.store_item_layout, parent, false);
        StoreItem item = getItem(position);
        ((TextView) row.findViewById(R.id.storeitem_name)).setText(item.name);
        TextView description = row.findViewById(R.id.storeitem_description);
        description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it. The
        // price below is shown only when it is above zero; a price of zero or less shows the
        // complimentary label instead.
        description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) row.findViewById(R.id.storeitem_price)).setText(item.price.value.compareTo(BigDecimal.ZERO) > 0
                ? item.price.toCurrencyString() : IceDescriptions.get("currency", "complimentaryItemLabel"));
        Button add = row.findViewById(R.id.storeitem_add);
        // The label is looked up under stores/addItemLabel on every bind.
        add.setText(IceDescriptions.get("stores", "addItemLabel"));
        add.setBackground(theme.rectRoundCornerActiveColor(parent.getContext()));
        // A new listener on each bind, so a recycled row opens the item it now shows rather than
        // the one it showed before.
        StoreItemAddListener addListener = new StoreItemAddListener(fragment, item, isUpSell, null, onUpSellItemAddedListener);
        add.setOnClickListener(addListener);
        // The row shares the listener, so tapping anywhere on the item acts like the add button.
        row.setOnClickListener(addListener);
        return row;
    }
}
