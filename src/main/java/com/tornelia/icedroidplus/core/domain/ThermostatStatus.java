/*
 * Plain holder of one thermostat report with no logic; Integer rather than int lets viewID be
 * null.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * A thermostat status report. Temperatures are numeric text; viewID is null when the report is
 * for every view.
 */
public class ThermostatStatus {

    public Integer viewID;
    public String userMode;
    public String fanSpeed;
    public String tempScale;
    public String targetTemp;
    public String roomTemp;
}
