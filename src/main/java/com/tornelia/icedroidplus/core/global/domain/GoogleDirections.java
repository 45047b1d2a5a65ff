/*
 * Turns a Directions API JSON answer into Route objects via parseJson. Each route gets start and
 * end addresses, distance and duration texts, coordinates and its list of steps. Only the first
 * leg of each route is read. Any missing required object makes the whole parse return null, not a
 * partial list.
 */
package com.tornelia.icedroidplus.core.global.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes of a Google Directions API answer, each from the first leg of the route.
 */
public class GoogleDirections {

    /**
     * One route's first leg. destination is never set by parseJson and stays null until a caller
     * fills it.
     */
    public static class Route {
        /** Name of the destination as the guest chose it (not part of the answer). */
        public String destination;
        public String startAddress;
        public String endAddress;
        public String distance;
        public String duration;
        public double startLat;
        public double startLng;
        public double endLat;
        public double endLng;
        public List<GoogleDirectionsRouteStep> steps = new ArrayList<>();
    }

    /**
     * Empty when the answer has a routes array with no entries.
     */
    public List<Route> routes = new ArrayList<>();

    /** Directions API JSON (routes[].legs[0]); null when the body is not such an answer. */
    public static GoogleDirections parseJson(String json) {
        try {
            // No "routes" array, or a body that is not JSON, throws here and ends in null.
            JSONArray routes = new JSONObject(json).getJSONArray("routes");
            GoogleDirections directions = new GoogleDirections();
            for (int i = 0; i < routes.length(); i++) {
                // Only legs[0] is read; a route without legs throws and makes the whole result
                // null.
                JSONObject leg = routes.getJSONObject(i).getJSONArray("legs").getJSONObject(0);
                Route route = new Route();
                // Addresses use optString and become empty when absent. The distance, duration and
                // location objects use getJSONObject and fail the parse when missing.
                route.startAddress = leg.optString("start_address");
                route.endAddress = leg.optString("end_address");
                route.distance = leg.getJSONObject("distance").optString("text");
                route.duration = leg.getJSONObject("duration").optString("text");
                route.startLat = leg.getJSONObject("start_location").getDouble("lat");
                route.startLng = leg.getJSONObject("start_location").getDouble("lng");
                route.endLat = leg.getJSONObject("end_location").getDouble("lat");
                route.endLng = leg.getJSONObject("end_location").getDouble("lng");
                JSONArray steps = leg.getJSONArray("steps");
                for (int s = 0; s < steps.length(); s++) {
                    JSONObject item = steps.getJSONObject(s);
                    GoogleDirectionsRouteStep step = new GoogleDirectionsRouteStep();
                    // The instruction text is kept as HTML.
                    step.instructions = item.optString("html_instructions");
                    step.distance = item.getJSONObject("distance").optString("text");
                    step.duration = item.getJSONObject("duration").optString("text");
                    step.polyline = item.getJSONObject("polyline").optString("points");
                    route.steps.add(step);
                }
                directions.routes.add(route);
            }
            return directions;
        } catch (Exception e) {
            return null;
        }
    }
}
