package com.tornelia.icedroidplus.core.domain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather at the hotel: the temperature and the scale it is given in.
 */
public class WeatherInfo {

    private static WeatherInfo instance;

    /** Current temperature as numeric text. */
    public String CurrentT;
    /** "F" or "C". */
    public String Scale;

    public static synchronized WeatherInfo getInstance() {
        if (instance == null)
            instance = new WeatherInfo();
        return instance;
    }

    // ICS keys: CurrentT, Scale
    public void parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        CurrentT = object.getString("CurrentT");
        Scale = object.getString("Scale");
    }
}
