/*
 * Shows a clock view built in code and switches its pattern between 24- and 12-hour form. The
 * first form comes from GlobalSettings in onCreateView; the host calls updateTimeDisplay to change
 * it later.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tornelia.android.widget.DateViewPlus;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

/**
 * The dashboard's clock, in 24 or 12 hour form.
 */
public class AlarmTimeDisplayFragment extends Fragment {

    /**
     * Created in onCreateView; null until then.
     */
    private DateViewPlus clock;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        clock = new DateViewPlus(requireContext());
        clock.setGravity(Gravity.CENTER);
        updateTimeDisplay(GlobalSettings.getInstance().is24Hour());
        return clock;
    }

    public void updateTimeDisplay(boolean is24Hour) {
        // Before onCreateView the clock is null and the call is ignored; onCreateView then reads
        // the setting itself.
        if (clock != null) {
            // At quarter past two in the afternoon, "HH:mm" gives 14:15 and "hh:mm a" gives 02:15
            // PM.
            clock.setDateString(is24Hour ? "HH:mm" : "hh:mm a");
            clock.updateClock();
        }
    }
}
