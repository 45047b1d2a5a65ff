/*
 * Plain holder of a room number and its control views, each known only by an integer id. views
 * starts empty, never null.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The room-controls setup of a room: the room and its control views (one per controlled area).
 */
public class RoomControlsConfiguration {

    public static class ControlView {
        public int id;
    }

    public String roomNumber;
    public List<ControlView> views = new ArrayList<>();
}
