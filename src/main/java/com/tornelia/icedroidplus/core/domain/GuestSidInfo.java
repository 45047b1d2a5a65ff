/*
 * Holds, in one shared instance, the room the ICS reports for a device SID. parseJson overwrites
 * both fields on every call, so the instance reflects only the last answer parsed.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONObject;

/**
 * The room a device SID (guest service id) belongs to, as the ICS reports it when the SID is
 * entered in the settings.
 */
public class GuestSidInfo {

    private static GuestSidInfo instance;

    public String roomNo;
    public String errorMessage;

    public static synchronized GuestSidInfo getInstance() {
        if (instance == null)
            instance = new GuestSidInfo();
        return instance;
    }

    // ICS keys: RoomNo, ErrorMessage
    public void parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            roomNo = object.optString("RoomNo");
            errorMessage = object.optString("ErrorMessage");
        } catch (Exception e) {
            // A body that is no JSON object leaves no room and carries the parser's message as the
            // error.
            roomNo = null;
            errorMessage = e.getMessage();
        }
    }
}
