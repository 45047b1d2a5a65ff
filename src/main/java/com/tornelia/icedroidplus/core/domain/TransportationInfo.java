/*
 * Wraps the transportation sections that CardMenu.parseJsonList returns into one object, or
 * returns nothing when there are none.
 */
package com.tornelia.icedroidplus.core.domain;

import java.util.List;

/**
 * The sections of the transportation menu (e.g. "Airline Information"), in display order.
 */
public class TransportationInfo {

    public List<GenericMenu> transportationSections;

    /** Sections as a menu list (GenericMenu keys); null when the body is not one. */
    public static TransportationInfo parseJson(String json) {
        List<GenericMenu> sections = CardMenu.parseJsonList(json);
        // An empty result gives null, so a non-null TransportationInfo always has at least one
        // section.
        if (sections.isEmpty())
            return null;
        TransportationInfo info = new TransportationInfo();
        info.transportationSections = sections;
        return info;
    }
}
