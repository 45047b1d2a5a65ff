/*
 * Reads the spa's booking answer, a reservation id and alternative times, from ICS JSON and
 * carries it between components as a Parcelable. The times are parsed in hotel time through
 * IceCalendarManager's ICS formatter and written to the Parcel as a count followed by each
 * DateTime.
 */
package com.tornelia.icedroidplus.core.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The integrated spa's answer to a booking check: the reservation made for the asked time, or
 * (without one) the other times the treatment is free.
 */
public class StoreItemAvailability implements Parcelable {

    // ICS keys: ReservationId, AvailableTimes ["M/d/yyyy h:mm:ss a", hotel time]
    public String reservationId;
    public List<DateTime> availableTimes = new ArrayList<>();

    public StoreItemAvailability() {
    }

    protected StoreItemAvailability(Parcel in) {
        reservationId = in.readString();
        // The count written first tells how many times follow; a count of 0 leaves the list empty.
        for (int i = in.readInt(); i > 0; i--) {
            availableTimes.add((DateTime) in.readSerializable());
        }
    }

    /** Null when the body is no availability answer. */
    public static StoreItemAvailability parseJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            StoreItemAvailability availability = new StoreItemAvailability();
            availability.reservationId = object.optString("ReservationId");
            JSONArray times = object.optJSONArray("AvailableTimes");
            // A missing AvailableTimes array gives no times rather than failing.
            for (int i = 0; times != null && i < times.length(); i++) {
                // Each entry must match the pattern; a single string that does not parse makes the
                // whole answer null.
                availability.availableTimes.add(IceCalendarManager.getDateTimeFormatICS("M/d/yyyy h:mm:ss a").parseDateTime(times.getString(i)));
            }
            return availability;
        } catch (Exception e) {
            // Any failure, whether a body that is no object or one bad time, gives null rather
            // than a partial answer, so callers must check for null.
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reservationId);
        dest.writeInt(availableTimes.size());
        for (DateTime time : availableTimes) {
            dest.writeSerializable(time);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreItemAvailability> CREATOR = new Creator<StoreItemAvailability>() {
        @Override
        public StoreItemAvailability createFromParcel(Parcel in) {
            return new StoreItemAvailability(in);
        }

        @Override
        public StoreItemAvailability[] newArray(int size) {
            return new StoreItemAvailability[size];
        }
    };
}
