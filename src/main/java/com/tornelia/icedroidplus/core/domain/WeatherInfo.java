/*
 * Keeps the hotel's current weather in one shared instance. loadWeather posts the weather zip to
 * the property server, and parseJson stores the answer's two fields on that instance. Callers read
 * CurrentT and Scale from getInstance() after a load has run.
 */
package com.tornelia.icedroidplus.core.domain;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current weather at the hotel: the temperature and the scale it is given in.
 */
public class WeatherInfo {

    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static WeatherInfo instance;

    /** Current temperature as numeric text. */
    public String CurrentT;
    /** "F" or "C". */
    public String Scale;

    /**
     * Synchronized so two threads that call it at once still share one instance.
     */
    public static synchronized WeatherInfo getInstance() {
        if (instance == null)
            instance = new WeatherInfo();
        return instance;
    }

    /**
     * Loads the current weather at the hotel (HomeInfo's WeatherZip) from the property server. Blocks:
     * call it off the main thread. On failure (or an answer without the weather) the last values stay.
     */
    public void loadWeather() {
        JSONBuilder body = new JSONBuilder();
        // The zip is read at call time; with no HomeInfo instance the field gets a null value.
        body.addField("zip", HomeInfo.getInstance() != null ? HomeInfo.getInstance().WeatherZip : null);
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getWeather", body.toString());
        // On an unsuccessful response nothing is parsed or logged, and the previous values stay.
        if (response.success()) {
            try {
                parseJson(response.mResponse);
            } catch (JSONException e) {
                IceLogger.e("WeatherInfo", "no weather in the answer", e);
            }
        }
    }

    // ICS keys: CurrentT, Scale
    public void parseJson(String json) throws JSONException {
        // getString throws JSONException for a missing key, which loadWeather catches and logs.
        JSONObject object = new JSONObject(json);
        CurrentT = object.getString("CurrentT");
        Scale = object.getString("Scale");
    }
}
