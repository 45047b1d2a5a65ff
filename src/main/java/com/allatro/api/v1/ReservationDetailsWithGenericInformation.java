/*
 * Reply with one reservation plus its included resources, typed only as Parcelable.
 */
package com.allatro.api.v1;

import android.os.Parcelable;

public class ReservationDetailsWithGenericInformation {
    public ReservationData data;
    public Parcelable[] included;

    public ReservationData getData() {
        return data;
    }

    public Parcelable[] getIncluded() {
        return included;
    }
}
