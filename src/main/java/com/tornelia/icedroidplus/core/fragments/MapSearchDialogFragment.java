/*
 * Builds a themed form with origin and destination fields, a search button and a close button. The
 * caller reads dialogClosed, origin and destination once the dialog goes away. Search only
 * dismisses when both fields have text, and clears dialogClosed first. Close, back or any other
 * way out leaves dialogClosed true.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Lets the guest type the start and end of a route (the start filled with "defaultAddress").
 * Searching closes the dialog with dialogClosed false and both texts in origin and destination;
 * any other way out leaves dialogClosed true.
 */
public class MapSearchDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "MapSearchDialogFragment";

    /**
     * Starts true and only a valid search clears it, so every other dismissal reads as closed.
     */
    public boolean dialogClosed = true;
    public EditText origin;
    public EditText destination;
    private Button search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.map_search_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.mapsearchdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        origin = view.findViewById(R.id.mapsearchdialog_origin);
        destination = view.findViewById(R.id.mapsearchdialog_destination);
        for (EditText field : new EditText[] {origin, destination}) {
            field.setBackground(mTheme.fieldBgSelector(context));
            field.setHintTextColor(mTheme.textHintSelector(context));
        }
        // Arguments are optional; without them the origin field starts empty.
        if (getArguments() != null) {
            origin.setText(getArguments().getString("defaultAddress"));
        }
        search = view.findViewById(R.id.mapsearchdialog_search);
        search.setBackground(mTheme.rectRoundCornerActiveColor(context));
        search.setOnClickListener(v -> {
            // While either field is empty the tap does nothing and the dialog stays open.
            if (!IceValidator.isFieldEmpty(origin) && !IceValidator.isFieldEmpty(destination)) {
                dialogClosed = false;
                // dismissAllowingStateLoss still dismisses after the state has been saved, without
                // throwing.
                dismissAllowingStateLoss();
            }
        });
        ImageButton close = view.findViewById(R.id.mapsearchdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        origin.setHint(IceDescriptions.get("maps", "originLabel"));
        destination.setHint(IceDescriptions.get("maps", "destinationLabel"));
        search.setText(IceDescriptions.get("maps", "directionsLabel"));
    }
}
