/*
 * Parses upsell dining categories from an ICS body as GenericMenu entries and restores them from a
 * Parcel. GenericMenu handles all the shared fields; this class only takes its id from CategoryId.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A dining category (starters, desserts, drinks...) offered as an upsell before the order goes out.
 */
public class StoreCategory extends GenericMenu {

    // ICS keys: CategoryId, Name, Title, ImageLarge, ImageXLarge
    public StoreCategory(JSONObject json) {
        super(json);
        // CategoryId wins when present; otherwise the id GenericMenu read is kept.
        id = json.optString("CategoryId", id);
    }

    protected StoreCategory(Parcel in) {
        super(in);
    }

    /** The categories (a list that may be changed); a body that is no list gives an empty one. */
    public static List<GenericMenu> parseJsonList(String json) {
        List<GenericMenu> categories = new ArrayList<>();
        try {
            JSONArray array = parseArray(json);
            for (int i = 0; i < array.length(); i++)
                categories.add(new StoreCategory(array.getJSONObject(i)));
        } catch (Exception e) {
            // One bad entry drops every category already read, so the result is all or nothing.
            categories.clear();
        }
        return categories;
    }

    public static final Creator<StoreCategory> CREATOR = new Creator<StoreCategory>() {
        @Override
        public StoreCategory createFromParcel(Parcel in) {
            return new StoreCategory(in);
        }

        @Override
        public StoreCategory[] newArray(int size) {
            return new StoreCategory[size];
        }
    };
}
