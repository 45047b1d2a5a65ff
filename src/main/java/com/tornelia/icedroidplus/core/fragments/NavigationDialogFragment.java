/*
 * Shows a two-button dialog. "home" closes it and asks the hosting activity to reload the app.
 * "back" closes it and finishes the hosting activity. "back" appears only when the arguments carry
 * "parentEnabled" true. Tapping the dialog's root view outside the buttons just closes it.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.activities.BaseIceActivity;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Opened from the hotel's logo: "home" starts the app over at its first screen; "back" (only when
 * "parentEnabled", i.e. the home screen was opened from another screen such as the dashboard)
 * returns there.
 */
public class NavigationDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "NavigationDialogFragment";

    private Button home;
    private Button back;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.navigation_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        home = view.findViewById(R.id.navigationdialog_home);
        back = view.findViewById(R.id.navigationdialog_back);
        home.setBackground(mTheme.rectRoundCornerActiveColor(context));
        back.setBackground(mTheme.rectRoundCornerActiveColor(context));
        // With no arguments or no "parentEnabled" key the value reads as false, so "back" is
        // hidden entirely and GONE frees its space.
        back.setVisibility(getArguments() != null && getArguments().getBoolean("parentEnabled") ? View.VISIBLE : View.GONE);
        home.setOnClickListener(v -> {
            // The dialog is dismissed before the activity reloads. When the host is not a
            // BaseIceActivity, reloadApp is skipped and only the dismissal happens.
            dismissAllowingStateLoss();
            if (getActivity() instanceof BaseIceActivity) {
                ((BaseIceActivity) getActivity()).reloadApp();
            }
        });
        back.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            // Finishing the host returns the guest to whatever screen lies beneath it in the task.
            requireActivity().finish();
        });
        view.setOnClickListener(v -> dismissAllowingStateLoss());
    }

    @Override
    protected void setIceDescriptions() {
        // Needs home and back to be assigned, so it works only after loadFragment has run.
        home.setText(IceDescriptions.get("navigation", "homeLabel"));
        back.setText(IceDescriptions.get("navigation", "backLabel"));
    }
}
