/*
 * Confirmation dialog for a delivery time that falls on a later day. newInstance stores the
 * DateTime in the arguments, and onCreate reads it back. setIceDescriptions shows the warning
 * followed by that date and time. Confirm hands the same DateTime to the listener and dismisses;
 * cancel dismisses without telling the listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.listeners.OnDateTimeSelectedListener;

import org.joda.time.DateTime;

/**
 * Asks the guest to confirm a delivery on a later day than today; confirming hands the time on.
 */
public class StoreNextDayWarningDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "StoreNextDayWarningDialogFragment";

    private DateTime dateTime;
    /**
     * Set by the setter and not kept in the arguments, so a recreated instance has none until it
     * is set again; confirm then only dismisses.
     */
    private OnDateTimeSelectedListener onDateTimeSelectedListener;
    private TextView message;
    private Button confirm;
    private Button cancel;

    /**
     * Use this factory: a fragment built with the bare constructor has no arguments, and
     * onCreate's requireArguments would throw.
     */
    public static StoreNextDayWarningDialogFragment newInstance(DateTime dateTime) {
        Bundle args = new Bundle();
        // Joda DateTime is Serializable, so it can travel in the Bundle and survive recreation.
        args.putSerializable("dateTime", dateTime);
        StoreNextDayWarningDialogFragment fragment = new StoreNextDayWarningDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateTimeSelectedListener(OnDateTimeSelectedListener listener) {
        this.onDateTimeSelectedListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateTime = (DateTime) requireArguments().getSerializable("dateTime");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, R.layout.store_next_day_warning_dialog_fragment_layout);
        // Tapping outside does not close the dialog, so the guest must choose confirm or cancel.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.storenextdaydialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        message = view.findViewById(R.id.storenextdaydialog_message);
        confirm = view.findViewById(R.id.storenextdaydialog_confirm);
        confirm.setBackground(mTheme.rectRoundCornerActiveColor(context));
        confirm.setOnClickListener(v -> {
            if (onDateTimeSelectedListener != null) {
                onDateTimeSelectedListener.onDateTimeSelected(dateTime);
            }
            dismissAllowingStateLoss();
        });
        cancel = view.findViewById(R.id.storenextdaydialog_cancel);
        cancel.setBackground(mTheme.buttonBgPressedFormSelector(context));
        // Cancelling never calls the listener, so the caller sees no time at all.
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        // The message has the warning text on one line and, on the next, the localized date, a
        // space and the time.
        message.setText(IceDescriptions.get("stores", "nextDayWarningText") + "\n"
                + IceCalendarManager.printDateWithLocale(dateTime) + " " + IceCalendarManager.printTimeWithLocale(context, dateTime));
        confirm.setText(IceDescriptions.get("stores", "doneLabel"));
        cancel.setText(IceDescriptions.get("stores", "cancelLabel"));
    }
}
