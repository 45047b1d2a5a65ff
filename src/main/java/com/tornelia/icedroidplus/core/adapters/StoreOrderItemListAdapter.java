/*
 * Binds cart items to checkout rows and routes the row actions back to the cart of the given
 * StoreIceModel. Each bind writes the quantity and name, the names of every selected modifier
 * across all option sets, and the item total. The remove button deletes the item from CART. When
 * editable, a tap opens StoreItemDetailDialogFragment in edit mode and tells CART of the change
 * when the dialog reports an update.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.fragments.StoreItemDetailDialogFragment;
import com.tornelia.icedroidplus.core.model.StoreIceModel;
import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

import java.util.List;

/**
 * The cart's items in the checkout: quantity and name, the picked options, and the item's total.
 * When editable a tap opens the item's detail dialog to change it; when removable the remove
 * button takes it out of the cart.
 */
public class StoreOrderItemListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<StoreItem> items;
    private final boolean editable;
    private final boolean removable;
    private final StoreIceModel storeIceModel;
    private final IceThemeUtils theme = new IceThemeUtils();

    public StoreOrderItemListAdapter(Activity activity, List<StoreItem> items, boolean editable, boolean removable, StoreIceModel storeIceModel) {
        this.activity = activity;
        this.items = items;
        this.editable = editable;
        this.removable = removable;
        this.storeIceModel = storeIceModel;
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
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.store_order_item_layout, parent, false);
        final StoreItem item = getItem(position);
        ((TextView) row.findViewById(R.id.storeorderitem_name)).setText(item.quantity + " x " + item.name);
        // Collects ticked modifier names in set order, joined by a comma and a space: Cheese and
        // Bacon ticked give "Cheese, Bacon". With none ticked the text stays empty and the line is
        // hidden.
        StringBuilder options = new StringBuilder();
        for (OptionSet optionSet : item.optionSets) {
            for (OptionSetModifier modifier : optionSet.modifiers) {
                if (modifier.selected) options.append(options.length() > 0 ? ", " : "").append(modifier.name);
            }
        }
        TextView details = row.findViewById(R.id.storeorderitem_options);
        details.setText(options);
        details.setVisibility(options.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.storeorderitem_price)).setText(item.getItemTotalPrice().toCurrencyString());
        ImageButton remove = row.findViewById(R.id.storeorderitem_remove);
        remove.setImageDrawable(theme.closeSelector(activity));
        // The click listener is set either way, but a GONE button cannot be tapped, so removal
        // happens only when removable.
        remove.setVisibility(removable ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(v -> storeIceModel.CART.removeItem(item));
        // Assigning null when not editable also clears a listener left on a recycled row from an
        // earlier bind.
        row.setOnClickListener(editable ? v -> edit(item) : null);
        return row;
    }

    /**
     * Needs the activity to be a FragmentActivity; otherwise the cast when showing fails with
     * ClassCastException. The item is passed under the "item" key with edit set to true, and the
     * update callback runs CART.notifyItemsChanged for that same item.
     */
    private void edit(final StoreItem item) {
        Bundle args = new Bundle();
        args.putParcelable("item", item);
        args.putString("title", item.name);
        args.putBoolean("upsell", item.upsell);
        args.putBoolean("edit", true);
        StoreItemDetailDialogFragment dialog = new StoreItemDetailDialogFragment();
        dialog.setArguments(args);
        dialog.setOnStoreItemUpdatedListener(() -> storeIceModel.CART.notifyItemsChanged(item, false));
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), StoreItemDetailDialogFragment.TAG);
    }
}
