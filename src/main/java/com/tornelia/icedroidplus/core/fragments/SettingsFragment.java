/*
 * Shows three two-choice display settings and writes each change straight into IceCache under the
 * setting's key. loadFragment reads the current values and passes each pair of radio buttons to
 * bind. Temperature and clock values come from GlobalSettings, and distance comes from IceCache.
 * setIceDescriptions fills the title and section headers with localized text.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The guest's display settings (profile, dashboard): temperatures in °C or °F ("weatherUnit"),
 * distances in km or miles ("distanceUnit") and a 12- or 24-hour clock ("time24Hour").
 */
public class SettingsFragment extends BaseIceFragment {

    public static final String TAG = "SettingsFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, R.layout.settings_fragment_layout);
    }

    @Override
    protected void loadFragment() {
        GlobalSettings settings = GlobalSettings.getInstance();
        bind(R.id.settings_celsius, R.id.settings_fahrenheit, "weatherUnit", settings.isCelsius());
        // With nothing stored under "distanceUnit", the default true checks the kilometres button.
        bind(R.id.settings_kilometres, R.id.settings_miles, "distanceUnit", IceCache.get(context, "distanceUnit", true));
        bind(R.id.settings_24hour, R.id.settings_12hour, "time24Hour", settings.is24Hour());
    }

    /** Two choices of one setting: the first one stores true. */
    private void bind(int yesId, int noId, String key, boolean value) {
        // The first id always maps to true, so the argument order in loadFragment decides the
        // meaning: Celsius, kilometres and 24-hour are the true choices.
        RadioButton yes = view.findViewById(yesId);
        RadioButton no = view.findViewById(noId);
        for (RadioButton button : new RadioButton[] {yes, no}) {
            button.setTextColor(mTheme.buttonTextCheckedSelector(context));
        }
        yes.setBackground(mTheme.buttonBgLeftCheckedSelector(context));
        no.setBackground(mTheme.buttonBgRightCheckedSelector(context));
        // Both buttons are set explicitly so exactly one starts checked whatever the layout does.
        // This happens before the listener is attached, so filling in the saved value does not
        // write it back to the cache.
        yes.setChecked(value);
        no.setChecked(!value);
        // Only the first button is listened to. The stored value is its new checked state, so
        // choosing the second button stores false only when that choice unchecks the first; for
        // example, Fahrenheit unchecking Celsius stores false under "weatherUnit".
        yes.setOnCheckedChangeListener((button, checked) -> IceCache.put(context, key, checked));
    }

    @Override
    protected void setIceDescriptions() {
        ((TextView) view.findViewById(R.id.settings_title)).setText(IceDescriptions.get("profile", "settingsLabel"));
        ((TextView) view.findViewById(R.id.settings_temperatureheader)).setText(IceDescriptions.get("settings", "temperatureLabel"));
        ((TextView) view.findViewById(R.id.settings_distanceheader)).setText(IceDescriptions.get("settings", "distanceLabel"));
        ((TextView) view.findViewById(R.id.settings_timeheader)).setText(IceDescriptions.get("settings", "timeLabel"));
    }

    @Override
    public String getIdentifierTag() {
        // The same constant as TAG, so callers can find this fragment by the tag it reports.
        return TAG;
    }
}
