/*
 * Push message content data, parcelled as five nullable strings followed by the content type's
 * enum name, in declaration order. createFromParcel must read them back in exactly that order.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

import android.os.Parcel
import android.os.Parcelable

/**
 * Push message content.
 */
data class PushMessageContent(
    val message: String?,
    val affiliateId: String?,
    val reservationId: String?,
    val sound: String?,
    val contentId: String?,
    val contentType: PushContentType
) : PushMessageData, Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(message)
        parcel.writeString(affiliateId)
        parcel.writeString(reservationId)
        parcel.writeString(sound)
        parcel.writeString(contentId)
        parcel.writeString(contentType.name)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PushMessageContent> {
        /**
         * The last string must name a PushContentType constant: valueOf throws
         * IllegalArgumentException on any other name, and the !! throws on null.
         */
        override fun createFromParcel(parcel: Parcel): PushMessageContent = PushMessageContent(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            PushContentType.valueOf(parcel.readString()!!)
        )
        override fun newArray(size: Int): Array<PushMessageContent?> = arrayOfNulls(size)
    }
}
