/*
 * Parses the airline screen data: two required sections, each a menu with a SectionOrder, and for
 * boarding a list of detail menus. When both orders are numbers, the sections are also listed in
 * that order in orderedAirlineMenus. Any other failure makes parseJson return null.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The guest's airline information: the boarding pass section with its details and the arrivals
 * and departures section, each a menu of the transportation list.
 */
public class AirlineInfo {

    /** A section of the airline information; SectionOrder "null" means the section is not shown. */
    public static class AirlineSection extends GenericMenu {
        public String sectionOrder;
        public List<GenericMenu> passBoardingDetail = Collections.emptyList();

        AirlineSection(JSONObject json) {
            super(json);
            // A missing SectionOrder gives the text null, the same text optString returns for a
            // JSON null, so the ordering below falls back to null.
            sectionOrder = json.optString("SectionOrder", "null");
            JSONArray details = json.optJSONArray("PassBoardingDetail");
            if (details != null) {
                passBoardingDetail = new ArrayList<>();
                // An entry that is not an object reaches GenericMenu as null and makes the whole
                // parse return null.
                for (int i = 0; i < details.length(); i++)
                    passBoardingDetail.add(new GenericMenu(details.optJSONObject(i)));
            }
        }
    }

    public AirlineSection passBoardingInfo;
    public AirlineSection arrivalDeparturesInfo;
    /** Both sections by their SectionOrder when both have one, else null. */
    public List<GenericMenu> orderedAirlineMenus;

    // ICS keys: PassBoardingInfo, ArrivalDeparturesInfo (menu keys + SectionOrder; PassBoardingDetail: menus)
    public static AirlineInfo parseJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            AirlineInfo info = new AirlineInfo();
            info.passBoardingInfo = new AirlineSection(root.getJSONObject("PassBoardingInfo"));
            info.arrivalDeparturesInfo = new AirlineSection(root.getJSONObject("ArrivalDeparturesInfo"));
            try {
                int pass = Integer.parseInt(info.passBoardingInfo.sectionOrder);
                int arrivals = Integer.parseInt(info.arrivalDeparturesInfo.sectionOrder);
                // Pass boarding comes first on a tie: orders 2 and 1 give arrivals then boarding,
                // while 1 and 1 keep boarding first. Arrays.asList gives a fixed-size list.
                info.orderedAirlineMenus = pass <= arrivals
                        ? Arrays.asList(info.passBoardingInfo, info.arrivalDeparturesInfo)
                        : Arrays.asList(info.arrivalDeparturesInfo, info.passBoardingInfo);
            } catch (NumberFormatException e) {
                info.orderedAirlineMenus = null;
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
