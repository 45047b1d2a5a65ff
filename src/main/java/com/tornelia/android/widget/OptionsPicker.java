/*
 * FrameLayout holding a single-choice ListView that fills it. A tap both checks the tapped row and
 * reports that row's item as text through String.valueOf, so an item that is not a string is
 * passed as its toString and a null item as "null". setListAdapter swaps in the options and, when
 * the given position is in range, checks it and scrolls to it.
 */
package com.tornelia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tornelia.icedroidplus.core.utility.IceThemeUtils;

/**
 * A list of options in a popup: the guest taps one and the listener gets its text. The adapter's
 * items are the option texts; the current one is shown checked.
 */
public class OptionsPicker extends FrameLayout {

    private final ListView list;
    private OnOptionSelectedListener onOptionSelectedListener;

    public OptionsPicker(Context context) {
        this(context, null);
    }

    public OptionsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        list.setBackground(new IceThemeUtils().popupWindowBg(context));
        // Checking on tap keeps the mark in step with the guest's choice even when no listener is
        // set.
        list.setOnItemClickListener((parent, view, position, id) -> {
            list.setItemChecked(position, true);
            if (onOptionSelectedListener != null) {
                onOptionSelectedListener.onOptionSelected(String.valueOf(parent.getItemAtPosition(position)));
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the options with the one at selectedPosition checked (none when it is negative). */
    public void setListAdapter(ListAdapter adapter, int selectedPosition) {
        list.setAdapter(adapter);
        // An out-of-range position, including one equal to or past the adapter's count, leaves the
        // row unchecked and the scroll position as it is instead of failing.
        if (selectedPosition >= 0 && selectedPosition < adapter.getCount()) {
            list.setItemChecked(selectedPosition, true);
            list.setSelection(selectedPosition);
        }
    }

    public void setOnOptionSelectedListenerListener(OnOptionSelectedListener listener) {
        onOptionSelectedListener = listener;
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(String selected);
    }
}
