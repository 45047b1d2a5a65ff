/*
 * Models one ICS menu entry, filled either from JSON or from a Parcel, with both paths setting the
 * same fields. Subclasses such as CardMenu reuse the JSON constructor, and parseArray unwraps the
 * two list shapes for the list parsers in this package. requiresPin decides whether a PIN must be
 * asked for.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One menu entry of the ICS menus (cards, sub menus, store menus). The system function tells the
 * menu listeners which screen the entry opens.
 */
public class GenericMenu implements Parcelable {

    // ICS keys: MenuId, Title, Name, SystemFunction, Link, Video, Pin, ImageXLarge, ImageLarge, IsPremium, OverrideAuthentication
    public String id;
    public String title;
    public String name;
    public String systemFunction;
    public String link;
    public String video;
    public String pin;
    public String imageXLarge;
    public String imageLarge;
    public boolean isPremium;
    public boolean overrideAuthentication;

    public GenericMenu() {
    }

    public GenericMenu(JSONObject json) {
        id = json.optString("MenuId");
        title = json.optString("Title");
        // The name falls back to the title only when the key is absent: {"Title":"Spa"} gives the
        // name Spa, while a JSON null gives the text null.
        name = json.optString("Name", title);
        systemFunction = json.optString("SystemFunction");
        link = json.optString("Link");
        video = json.optString("Video");
        pin = json.optString("Pin");
        imageXLarge = json.optString("ImageXLarge");
        imageLarge = json.optString("ImageLarge");
        isPremium = json.optBoolean("IsPremium");
        overrideAuthentication = json.optBoolean("OverrideAuthentication");
    }

    /**
     * Must read in exactly the order writeToParcel writes; the two flags travel as 1 or 0.
     */
    protected GenericMenu(Parcel in) {
        id = in.readString();
        title = in.readString();
        name = in.readString();
        systemFunction = in.readString();
        link = in.readString();
        video = in.readString();
        pin = in.readString();
        imageXLarge = in.readString();
        imageLarge = in.readString();
        isPremium = in.readInt() != 0;
        overrideAuthentication = in.readInt() != 0;
    }

    /** A menu with a PIN asks for it before it opens. */
    public boolean requiresPin() {
        // optString turns a JSON null into the text null, so both an empty value and "null" count
        // as no PIN.
        return !TextUtils.isEmpty(pin) && !"null".equals(pin);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(name);
        dest.writeString(systemFunction);
        dest.writeString(link);
        dest.writeString(video);
        dest.writeString(pin);
        dest.writeString(imageXLarge);
        dest.writeString(imageLarge);
        dest.writeInt(isPremium ? 1 : 0);
        dest.writeInt(overrideAuthentication ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a plain GenericMenu from the parcel.
     */
    public static final Creator<GenericMenu> CREATOR = new Creator<GenericMenu>() {
        @Override
        public GenericMenu createFromParcel(Parcel in) {
            return new GenericMenu(in);
        }

        @Override
        public GenericMenu[] newArray(int size) {
            return new GenericMenu[size];
        }
    };

    /** ICS lists come either as a bare array or as an object holding the array under "Items". */
    static JSONArray parseArray(String json) throws JSONException {
        // nextValue reads the first JSON value: "[...]" gives the array, and {"Items": [...]}
        // gives its Items. An object without Items, an empty body, or a bare string or number
        // throws JSONException.
        Object root = new JSONTokener(json).nextValue();
        if (root instanceof JSONArray)
            return (JSONArray) root;
        if (root instanceof JSONObject)
            return ((JSONObject) root).getJSONArray("Items");
        throw new JSONException("Unexpected JSON " + root);
    }
}
