/*
 * Builds a minimal RoomControlsConfiguration in code, holding the room number and a single control
 * view, plus a control description with id "thermostat". Both are given to a ThermostatControl
 * that fills the whole screen.
 */
package com.tornelia.icedroidplus.core.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tornelia.android.widget.ThermostatControl;
import com.tornelia.icedroidplus.core.domain.RoomControlsConfiguration;
import com.tornelia.icedroidplus.core.domain.RoomControlsControl;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;

/**
 * The native room controls of the room set for them (GlobalSettings.roomControlsRoom), opened from
 * the dashboard: the room's thermostat, whose commands go to the room-controls gateway.
 */
public class RoomControlsIceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoomControlsConfiguration configuration = new RoomControlsConfiguration();
        configuration.roomNumber = GlobalSettings.getInstance().roomControlsRoom;
        configuration.views.add(new RoomControlsConfiguration.ControlView());
        RoomControlsControl thermostatControl = new RoomControlsControl();
        thermostatControl.id = "thermostat";

        ThermostatControl thermostat = new ThermostatControl(this);
        thermostat.setTag(thermostatControl);
        thermostat.setConfiguration(configuration);
        // Index 0 selects the one ControlView added above.
        thermostat.setViewIndex(0);
        thermostat.setMaxWidth(getResources().getDisplayMetrics().widthPixels);
        setContentView(thermostat);
        // The layout is updated last, after the configuration, view index and maximum width are
        // set and the view is attached.
        thermostat.updateThermostatLayout();
    }
}
