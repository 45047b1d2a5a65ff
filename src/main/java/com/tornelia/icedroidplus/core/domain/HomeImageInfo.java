/*
 * Turns the ICS array of home screen images into a list, in array order, of objects holding the
 * URLs of both sizes.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One rotating home screen image, in two sizes.
 */
public class HomeImageInfo {

    // ICS keys: ImageXLarge, ImageOriginal
    public String ImageXLarge;
    public String ImageOriginal;

    public static List<HomeImageInfo> parseJson(JSONArray json) throws JSONException {
        List<HomeImageInfo> images = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject throws when an entry is no object, so one bad entry fails the whole
            // list; a missing key only gives optString's default.
            JSONObject item = json.getJSONObject(i);
            HomeImageInfo image = new HomeImageInfo();
            image.ImageXLarge = item.optString("ImageXLarge");
            image.ImageOriginal = item.optString("ImageOriginal");
            images.add(image);
        }
        return images;
    }
}
