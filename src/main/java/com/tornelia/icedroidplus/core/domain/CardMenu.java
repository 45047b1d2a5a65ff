/*
 * Parses a menu list into CardMenu objects, returned under the GenericMenu type.
 */
package com.tornelia.icedroidplus.core.domain;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A menu card of the home screen or of a sub menu list.
 */
public class CardMenu extends GenericMenu {

    public CardMenu(JSONObject json) {
        super(json);
    }

    /** Keys as in GenericMenu; a body that is no menu list gives an empty list. */
    public static List<GenericMenu> parseJsonList(String json) {
        try {
            JSONArray array = parseArray(json);
            List<GenericMenu> menus = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++)
                menus.add(new CardMenu(array.getJSONObject(i)));
            return menus;
        } catch (Exception e) {
            // All or nothing: one bad entry discards the whole list, and the empty list returned
            // here cannot be added to.
            return Collections.emptyList();
        }
    }
}
