/*
 * Backs a list of text choices with one marked as current. The constructor finds that choice once,
 * by equality with the given text, and getView marks its row activated for the row layout to
 * style. getSelectedPosition hands the same index to callers.
 */
package com.tornelia.icedroidplus.core.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;

import java.util.List;

/**
 * The choices of an options picker; the one equal to the field's current text is the selected one.
 */
public class OptionsListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<String> options;
    private final int selectedPosition;

    public OptionsListAdapter(Activity activity, List<String> options, String currentText) {
        this.activity = activity;
        this.options = options;
        // indexOf compares with equals and takes the first match: for [A, B, A] and text A the
        // selection is 0, and text not in the list gives -1.
        this.selectedPosition = options.indexOf(currentText);
    }

    /** The position of the current choice, -1 for none. */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.options_list_item_layout, parent, false);
        TextView text = row.findViewById(R.id.optionslistitem_text);
        text.setText(getItem(position));
        // Set on every bind, so a reused row loses a mark left from an earlier position.
        row.setActivated(position == selectedPosition);
        return row;
    }
}
