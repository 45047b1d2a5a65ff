/*
 * Dialog listing the alternative times of a StoreItemAvailability, titled with the StoreItem's
 * name. Both arrive in the fragment arguments. Each row shows a localized date and time, and a
 * row's position indexes availableTimes to find the DateTime handed to the listener. Close
 * dismisses without a choice. setIceDescriptions picks the message by whether any times were
 * offered.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.StoreItem;
import com.tornelia.icedroidplus.core.domain.StoreItemAvailability;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * The integrated spa has no room at the asked time: offers the other times it answered; the one
 * picked goes to the listener.
 */
public class StoreItemAvailabilityDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "StoreItemAvailabilityDialogFragment";

    public interface OnAvailableTimeSelectedListener {
        void onAvailableTimeSelected(DateTime time);
    }

    private StoreItem storeItem;
    private StoreItemAvailability availability;
    private OnAvailableTimeSelectedListener onAvailableTimeSelectedListener;
    private TextView message;
    private Button close;

    public void setOnAvailableTimeSelectedListener(OnAvailableTimeSelectedListener listener) {
        this.onAvailableTimeSelectedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set, so the caller must supply
        // parcelables under "storeItem" and "availability" before showing the dialog.
        storeItem = requireArguments().getParcelable("storeItem");
        availability = requireArguments().getParcelable("availability");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_item_availability_dialog_fragment_layout);
        // Tapping outside does not close the dialog, so it ends through a time row or the close
        // button.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storeavailabilitydialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        ((TextView) view.findViewById(R.id.storeavailabilitydialog_title)).setText(storeItem.name);
        message = view.findViewById(R.id.storeavailabilitydialog_message);
        // The labels are built in the same order as availableTimes, so row 2 maps to
        // availableTimes.get(2).
        List<String> times = new ArrayList<>();
        for (DateTime time : availability.availableTimes) {
            // A row's text is the localized date, a space, then the time formatted for this
            // context, the same form the next-day warning uses.
            times.add(IceCalendarManager.printDateWithLocale(time) + " " + IceCalendarManager.printTimeWithLocale(context, time));
        }
        ListView list = view.findViewById(R.id.storeavailabilitydialog_times);
        list.setAdapter(new ArrayAdapter<>(context, R.layout.options_list_item_layout, R.id.optionslistitem_text, times));
        list.setOnItemClickListener((parent, row, position, id) -> {
            if (onAvailableTimeSelectedListener != null) {
                // The original DateTime is passed, not the printed text.
                onAvailableTimeSelectedListener.onAvailableTimeSelected(availability.availableTimes.get(position));
            }
            // Dismisses even without a listener, so a tap always closes the dialog.
            dismissAllowingStateLoss();
        });
        close = view.findViewById(R.id.storeavailabilitydialog_close);
        close.setBackground(mTheme.buttonBgPressedFormSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        // An empty list shows noAvailabilityText over an empty list, leaving close as the only way
        // out; otherwise it shows alternateTimesText.
        message.setText(IceDescriptions.get("stores", availability.availableTimes.isEmpty() ? "noAvailabilityText" : "alternateTimesText"));
        close.setText(IceDescriptions.get("stores", "dismissLabel"));
    }
}
