/*
 * Inflates a small panel with the radio's label, taken from the dashboard descriptions, and a play
 * button that asks the shared IHeartRadioManager to play.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.IHeartRadioManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Stand-in for the dashboard's radio panel (shown when the property enables the radio), the
 * iHeartRadio player's own panel, which is not available here: the radio's label and a play button
 * that resumes the player (IHeartRadioManager).
 */
public class IHeartRadioFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.iheartradio_fragment_layout, container, false);
        ((TextView) view.findViewById(R.id.iheartradio_label)).setText(IceDescriptions.get("dashboard", "radioLabel"));
        // The manager is fetched on each tap through requireContext, which throws if the fragment
        // is no longer attached.
        view.findViewById(R.id.iheartradio_play).setOnClickListener(v -> IHeartRadioManager.getInstance(requireContext()).play());
        return view;
    }
}
