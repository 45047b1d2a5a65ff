/*
 * Dialog frame with a themed header and close button that hosts a WeatherFragment in its content
 * container.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.tornelia.icedroidplus.core.R;

/** The weather (WeatherFragment) in a dialog, opened from the home screen's weather button on tablets. */
public class WeatherDialogFragment extends BaseIceDialogFragment {

    public static final String TAG = "WeatherDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, R.layout.weather_dialog_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        view.findViewById(R.id.weatherdialog_header).setBackground(mTheme.colorHeaderBgGradient(context));
        ImageButton close = view.findViewById(R.id.weatherdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));
        close.setOnClickListener(v -> dismissAllowingStateLoss());
        // Adds the WeatherFragment only when the container is empty. After recreation the child
        // manager restores the earlier one, so this avoids a second copy; commitNow adds it before
        // loadFragment returns.
        if (getChildFragmentManager().findFragmentById(R.id.weatherdialog_content) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.weatherdialog_content, new WeatherFragment()).commitNow();
        }
    }

    @Override
    protected void setIceDescriptions() {
    }
}
