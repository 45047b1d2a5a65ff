/*
 * Builds a tree of store menus from the property server's JSON and carries it through Android
 * Parcels. The JSON constructor recurses into "Children" and passes itself as the parent, so each
 * sub menu records the parent's id and name. A sub menu with no "StoreId" inherits the parent's
 * store id, and one with no times shares the parent's menuTimes list. parseJsonList builds the
 * root menus with no parent. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A store menu (dining menu, spa section, store department) with its sub menus. Sub menus belong
 * to the store of their parent, know their parent and take its times when they have none.
 */
public class StoreMenu extends GenericMenu {

    // ICS keys: those of GenericMenu, StoreId, MenuTimes [StoreMenuTime], Children [StoreMenu]
    public String storeId;
    public String parentId;
    public String parentName;
    public List<StoreMenuTime> menuTimes;
    public List<GenericMenu> children;

    public StoreMenu(JSONObject json, StoreMenu parent) {
        super(json);
        // With no parent and no "StoreId" the id is the empty string, never null.
        storeId = json.optString("StoreId", parent != null ? parent.storeId : "");
        if (parent != null) {
            parentId = parent.id;
            parentName = parent.name;
        }
        menuTimes = StoreMenuTime.parseJsonArray(json.optJSONArray("MenuTimes"));
        if (menuTimes.isEmpty() && parent != null) {
            // This is the parent's list object itself, so a change to one list shows in the other.
            menuTimes = parent.menuTimes;
        }
        JSONArray items = json.optJSONArray("Children");
        children = new ArrayList<>();
        // The null check sits in the loop condition, so a missing "Children" leaves an empty list
        // rather than null.
        for (int i = 0; items != null && i < items.length(); i++) {
            // The child reads storeId, id, name and menuTimes from this object while it is still
            // being built, so this loop must stay after those assignments.
            children.add(new StoreMenu(items.optJSONObject(i), this));
        }
    }

    protected StoreMenu(Parcel in) {
        super(in);
        storeId = in.readString();
        parentId = in.readString();
        parentName = in.readString();
        // Read in the order writeToParcel writes. After unparcelling, a sub menu gets its own copy
        // of the times it shared with its parent.
        menuTimes = in.createTypedArrayList(StoreMenuTime.CREATOR);
        // The typed list comes back as StoreMenu elements and is copied into the wider GenericMenu
        // list type.
        children = new ArrayList<>(in.createTypedArrayList(CREATOR));
    }

    /** The store's menus; a body that is no menu list gives an empty list. */
    public static List<GenericMenu> parseJsonList(String json) {
        // Any exception, whether from parsing or from a non-object element, returns an empty list
        // and never a partial one.
        try {
            JSONArray array = parseArray(json);
            List<GenericMenu> menus = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++)
                menus.add(new StoreMenu(array.getJSONObject(i), null));
            return menus;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(storeId);
        dest.writeString(parentId);
        dest.writeString(parentName);
        dest.writeTypedList(menuTimes);
        // writeTypedList needs elements of one Parcelable type, so the children are narrowed to
        // StoreMenu. The Parcel constructor reads them back with CREATOR.
        List<StoreMenu> subMenus = new ArrayList<>();
        for (GenericMenu child : children)
            subMenus.add((StoreMenu) child);
        dest.writeTypedList(subMenus);
    }

    public static final Creator<StoreMenu> CREATOR = new Creator<StoreMenu>() {
        @Override
        public StoreMenu createFromParcel(Parcel in) {
            return new StoreMenu(in);
        }

        @Override
        public StoreMenu[] newArray(int size) {
            return new StoreMenu[size];
        }
    };
}
