/*
 * Collects string fields into one JSONObject and prints it. A null value is stored as an empty
 * string, and a repeated key keeps its last value.
 */
package com.tornelia.icedroidplus.core.global.utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the flat JSON object that the property server's script services take as their body.
 */
public class JSONBuilder {

    private final JSONObject json = new JSONObject();

    public void addField(String key, String value) {
        try {
            json.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
