/*
 * Plain holder of a thermostat's settings: Celsius and Fahrenheit limits, whether half degrees
 * Celsius are allowed, display labels, and the fan and operation modes, each a value paired with
 * its label. Both mode lists start empty, not null.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Thermostat limits, labels and the fan and operation modes a thermostat offers.
 */
public class RoomControlsThermExtra {

    public static class Mode {
        public String value;
        public String label;
    }

    public boolean AllowHalfDegreesCelsius;
    public double minimumCelsius;
    public double maximumCelsius;
    public float minimumFahrenheit;
    public float maximumFahrenheit;
    public String operatingModeLabel;
    public String setTempLabel;
    public String currentTempLabel;
    public String fanSpeedLabel;
    public List<Mode> fanModes = new ArrayList<>();
    public List<Mode> operationModes = new ArrayList<>();
}
