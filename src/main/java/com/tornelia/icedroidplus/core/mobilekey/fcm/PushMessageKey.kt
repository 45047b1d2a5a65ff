/*
 * Key update push message data, parcelled as three nullable strings followed by the action type's
 * enum name.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

import android.os.Parcel
import android.os.Parcelable

/**
 * Push message to update key for a reservation
 */
data class PushMessageKey(
    val affiliateId: String?,
    val reservationId: String?,
    val keyId: String?,
    val actionType: PushActionType
) : PushMessageData, Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(affiliateId)
        parcel.writeString(reservationId)
        parcel.writeString(keyId)
        // Storing the enum by name keeps the parcel independent of the constants' ordinal order.
        parcel.writeString(actionType.name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PushMessageKey> {
        /**
         * Reads in the same order as writeToParcel; an action name that matches no PushActionType
         * constant makes valueOf throw.
         */
        override fun createFromParcel(parcel: Parcel): PushMessageKey = PushMessageKey(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            PushActionType.valueOf(parcel.readString()!!)
        )
        override fun newArray(size: Int): Array<PushMessageKey?> = arrayOfNulls(size)
    }
}
