/*
 * Fetches the hotel's time zone and logo from the ICS and keeps them in one shared instance.
 * loadHotelInformation posts an empty JSON body to getHotelInformation, throws on a failed
 * response, and hands the body to parseJson, which overwrites all three fields. Fields the ICS
 * leaves empty become null, so callers only need to test for null.
 */
package com.tornelia.icedroidplus.core.domain;

import android.content.Context;

import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The hotel's time zone and logo. The time zone is the one every hotel date and time of the app
 * is shown in (IceCalendarManager).
 */
public class HotelInformation {

    private static HotelInformation instance;

    /** Java time zone id, e.g. "America/New_York"; null when the ICS sends none. */
    public String timeZone;
    /** Offset form, e.g. "GMT-05:00", used when there is no time zone id. */
    public String timeZoneOffset;
    public String logo;

    public static synchronized HotelInformation getInstance() {
        if (instance == null)
            instance = new HotelInformation();
        return instance;
    }

    /** Loads the hotel information from the property server; throws when it can't. */
    public void loadHotelInformation(Context context) throws JSONException {
        ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/getHotelInformation", "{}");
        if (!response.success()) {
            // Throwing here keeps callers from going on without time zone data; the message
            // carries the response's error.
            throw new IllegalStateException("Hotel information not loaded: " + response.mError);
        }
        parseJson(response.mResponse);
    }

    // ICS keys: TimeZone, TimeZoneOffset, Logo
    public void parseJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        timeZone = emptyToNull(object.optString("TimeZone"));
        timeZoneOffset = emptyToNull(object.optString("TimeZoneOffset"));
        logo = emptyToNull(object.optString("Logo"));
    }

    static String emptyToNull(String value) {
        // The text "null", which is what a JSON null can read back as, counts as missing just like
        // an empty or absent value.
        return value == null || value.isEmpty() || "null".equals(value) ? null : value;
    }
}
