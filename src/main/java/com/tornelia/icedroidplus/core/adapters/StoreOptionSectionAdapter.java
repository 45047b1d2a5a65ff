/*
 * Shows one option set's modifiers as check boxes and keeps each modifier's selected flag in step
 * with its box. Each bind works out from the set's ticked weights whether the row may still be
 * ticked. A change writes the new state into the modifier before telling the listener. Rows bound
 * earlier are not recomputed by a change, so their limits follow only when those rows are bound
 * again.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.fragments.StoreOptionSelectionDialogFragment;

import java.math.BigDecimal;

/**
 * The modifiers of one option set as check boxes (name, and price when there is one), those past the set's
 * maximum disabled. Checking one picks it and tells the listener, with the depth of the sets it opens (parentId + 1).
 */
public class StoreOptionSectionAdapter extends BaseAdapter {

    private final Activity activity;
    private final OptionSet optionSet;
    private final StoreOptionSelectionDialogFragment.OnModifierCheckedChangedListener listener;
    private final int parentId;

    public StoreOptionSectionAdapter(Activity activity, OptionSet optionSet,
                                     StoreOptionSelectionDialogFragment.OnModifierCheckedChangedListener listener, int parentId) {
        this.activity = activity;
        this.optionSet = optionSet;
        this.listener = listener;
        this.parentId = parentId;
    }

    @Override
    public int getCount() {
        return optionSet.modifiers.size();
    }

    @Override
    public OptionSetModifier getItem(int position) {
        return optionSet.modifiers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.store_option_selection_item_layout, parent, false);
        final OptionSetModifier modifier = getItem(position);
        CheckBox check = row.findViewById(R.id.storeselectionitem_check);
        // Cleared first because a recycled box still holds the previous row's listener. Without
        // this, setChecked below would fire that listener and flip the other modifier.
        check.setOnCheckedChangeListener(null);
        check.setText(modifier.price.value.compareTo(BigDecimal.ZERO) > 0
                ? modifier.name + " (+" + modifier.price.toCurrencyString() + ")" : modifier.name);
        check.setChecked(modifier.selected);
        // the dialog's rule on each check change, for the row shown: a choice not ticked that weighs more than the
        // maximum minus the ticked weight is disabled
        int weight = 0;
        for (OptionSetModifier ticked : optionSet.modifiers) weight += ticked.selected ? ticked.weight : 0;
        // For example, with a maximum of 3 and ticked weights 1 and 1, an unticked modifier of
        // weight 2 is disabled (2 > 1), while one of weight 1 stays enabled. A maximum of 0 or
        // less sets no limit, and ticked rows are never disabled, so they can always be unticked.
        boolean over = optionSet.maximumModifiers > 0 && !modifier.selected && modifier.weight > optionSet.maximumModifiers - weight;
        check.setEnabled(!over);
        row.setAlpha(over ? 0.5f : 1);
        check.setOnCheckedChangeListener((button, isChecked) -> {
            modifier.selected = isChecked;
            listener.onModifierCheckedChanged(optionSet, modifier, isChecked, parentId + 1);
        });
        return row;
    }
}
