/*
 * Plain Fragment that shows the current temperature with a label. onCreateView starts
 * loadWeatherData, which runs the WeatherInfo load on a pool thread and then posts showTemperature
 * to the UI thread. switchWeatherUnits only redraws from the WeatherInfo singleton's CurrentT and
 * Scale in the other unit, with no new fetch.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.domain.WeatherInfo;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * The current temperature at the hotel (dashboard, weather dialog), in the guest's unit:
 * loadWeatherData fetches it, switchWeatherUnits shows it in °C or °F.
 */
public class WeatherFragment extends Fragment {

    public static final String TAG = "WeatherFragment";
    public static final String DEGREE_C = "°C";
    public static final String DEGREE_F = "°F";

    private TextView temperature;
    private TextView label;
    /**
     * Read once, when the fragment is constructed; afterwards only switchWeatherUnits changes it.
     */
    private boolean celsius = GlobalSettings.getInstance().isCelsius();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.weather_fragment_layout, container, false);
        temperature = view.findViewById(R.id.weather_temperature);
        label = view.findViewById(R.id.weather_label);
        label.setText(IceDescriptions.get("weather", "currentLabel"));
        loadWeatherData();
        return view;
    }

    public void loadWeatherData() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                WeatherInfo.getInstance().loadWeather();
            } catch (Exception e) {
                IceLogger.e(TAG, "Weather not loaded", e);
            }
            // getActivity() is null once the fragment is detached; the result is then not shown.
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::showTemperature);
            }
        });
    }

    public void switchWeatherUnits(boolean isCelsius) {
        celsius = isCelsius;
        showTemperature();
    }

    private void showTemperature() {
        WeatherInfo weather = WeatherInfo.getInstance();
        // Nothing to show before the view exists or before any temperature is loaded.
        if (temperature == null || weather.CurrentT == null) {
            return;
        }
        try {
            double value = Double.parseDouble(weather.CurrentT);
            // Only a Scale of "F" (any case) counts as Fahrenheit; anything else, including null,
            // is taken as Celsius.
            boolean givenInFahrenheit = "F".equalsIgnoreCase(weather.Scale);
            if (celsius && givenInFahrenheit) {
                // Fahrenheit to Celsius: 77 gives (77 - 32) * 5 / 9 = 25.
                value = (value - 32) * 5 / 9d;
            } else if (!celsius && !givenInFahrenheit) {
                // Celsius to Fahrenheit: 20 gives 20 * 9 / 5 + 32 = 68.
                value = value * 9 / 5d + 32;
            }
            // Rounds to a whole degree before formatting (21.5 becomes 22) and appends the unit
            // sign.
            temperature.setText(IceNumberManager.formatNumber(Math.round(value)) + (celsius ? DEGREE_C : DEGREE_F));
        } catch (NumberFormatException e) {
            // A CurrentT that is not a number clears the temperature text.
            temperature.setText("");
        }
    }
}
