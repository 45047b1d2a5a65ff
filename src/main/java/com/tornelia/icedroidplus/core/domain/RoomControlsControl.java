/*
 * Plain holder for the string id of one room control.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * One room control (e.g. a thermostat) of a room-controls view.
 */
public class RoomControlsControl {

    public String id;
}
