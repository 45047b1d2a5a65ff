/*
 * Holds one ordering window of a store menu and reads a list of them from JSON. parseJsonArray
 * fills the public fields, and Parcel support lets the windows travel inside StoreMenu. The Parcel
 * constructor must read the three strings in the order writeToParcel writes them.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * When a store menu (or item) can be ordered: from startTime to endTime ("h:mm a") on the days of
 * its period, "DAILY" or a week day's name (DayOfWeek.getName()).
 */
public class StoreMenuTime implements Parcelable {

    // ICS keys: Period, StartTime, EndTime
    public String period;
    public String startTime;
    public String endTime;

    public StoreMenuTime() {
    }

    protected StoreMenuTime(Parcel in) {
        period = in.readString();
        startTime = in.readString();
        endTime = in.readString();
    }

    /** The times of a JSON array; none for a missing array. */
    static List<StoreMenuTime> parseJsonArray(JSONArray array) {
        // A null array skips the loop and yields an empty, non-null list, which StoreMenu tests to
        // decide whether to inherit its parent's times.
        List<StoreMenuTime> times = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            StoreMenuTime time = new StoreMenuTime();
            // A missing "Period" becomes "DAILY". Upper-casing makes a lowercase day such as
            // "monday" read "MONDAY", the form DayOfWeek.getName gives.
            time.period = json.optString("Period", "DAILY").toUpperCase();
            // optString without a default gives an empty string for a missing start or end time,
            // never null.
            time.startTime = json.optString("StartTime");
            time.endTime = json.optString("EndTime");
            times.add(time);
        }
        return times;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(period);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreMenuTime> CREATOR = new Creator<StoreMenuTime>() {
        @Override
        public StoreMenuTime createFromParcel(Parcel in) {
            return new StoreMenuTime(in);
        }

        @Override
        public StoreMenuTime[] newArray(int size) {
            return new StoreMenuTime[size];
        }
    };
}
