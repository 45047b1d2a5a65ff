/*
 * Reply with many reservations plus included resources typed as Parcelable.
 */
package com.allatro.api.v1;

import android.os.Parcelable;
import java.util.List;

public class ReservationListWithGenericInformation {
    public List<ReservationData> data;
    public Parcelable[] included;
}
