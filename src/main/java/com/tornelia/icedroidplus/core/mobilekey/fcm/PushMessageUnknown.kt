/*
 * Fallback push message data that keeps the raw Bundle as received, parcelled as that one Bundle.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * Push message not on the spec or not structured properly
 */
data class PushMessageUnknown(val data: Bundle) : PushMessageData, Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeBundle(data)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PushMessageUnknown> {
        /**
         * The !! rejects a null Bundle, which writeToParcel never writes because data is non-null.
         */
        override fun createFromParcel(parcel: Parcel): PushMessageUnknown = PushMessageUnknown(parcel.readBundle()!!)
        override fun newArray(size: Int): Array<PushMessageUnknown?> = arrayOfNulls(size)
    }
}
