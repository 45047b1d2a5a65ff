/*
 * Push message data holding one nullable app install id, parcelled as a single string.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

import android.os.Parcel
import android.os.Parcelable

data class PushMessageAppInstall(val appInstallId: String?): PushMessageData, Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appInstallId)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<PushMessageAppInstall> {
        /**
         * Reads back the one string written by writeToParcel; a null id comes back as null.
         */
        override fun createFromParcel(parcel: Parcel): PushMessageAppInstall = PushMessageAppInstall(parcel.readString())
        override fun newArray(size: Int): Array<PushMessageAppInstall?> = arrayOfNulls(size)
    }
}
