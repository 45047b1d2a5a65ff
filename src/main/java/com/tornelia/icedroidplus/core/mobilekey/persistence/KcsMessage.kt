/*
 * Turns a KCS UserMessage into the app's Message type and makes it parcelable. The UserMessage
 * constructor fills the id, content, send time, ISO date string and subject, then builds the
 * parsed content. The Parcel constructor and CREATOR rebuild instances through the Message
 * superclass.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence

import android.os.Parcel
import android.os.Parcelable
import android.text.SpannedString
import com.tornelia.icedroidplus.core.global.domain.Message
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.allatro.mobilesdk.digitalkey.api.UserMessage
import org.joda.time.format.ISODateTimeFormat
import org.threeten.bp.Instant

/**
 * Defines a basic representation of a KCS message.
 */
class KcsMessage : Message, Parcelable {
    constructor(source: Parcel) : super(source)

    /**
     * Generates a Message instance from a KCS UserMessage
     *
     * @property message The KCS UserMessage
     */
    constructor(message: UserMessage) : super() {
        // Prefixes the KCS id, so id 42 becomes "kcs_42".
        this.messageId = "kcs_${message.id}"
        this.messageContent = message.message

        // A missing creation time falls back to the current instant.
        this.sendDateTime = IceCalendarManager
                .getInstance()
                .withMillis((message.created ?: Instant.now()).toEpochMilli())
        // Stores the time as an ISO date-time string, the same format parseDateTime reads back.
        this.sendDate = this.sendDateTime.toString(ISODateTimeFormat.dateTime())
        this.messageSubject =
                IceDescriptions.get("profile", "offerMessageTitle")

        // Must run after messageContent is set, because parseContent wraps that text.
        parseContent()
    }

    /**
     *  Wraps the message body as plain spanned text
     */
    override fun parseContent() {
        this.parsedContent = SpannedString(messageContent)
    }

    /**
     * Initializes [sendDateTime] based on the [sendDate] String
     */
    override fun parseDateTime() {
        // Joda throws if sendDate is not in the ISO date-time format.
        this.sendDateTime = ISODateTimeFormat.dateTime().parseDateTime(this.sendDate)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Only superclass fields are written, matching the Parcel constructor, which reads them
        // through super.
        super.writeToParcel(parcel, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<KcsMessage> {
        override fun createFromParcel(parcel: Parcel): KcsMessage {
            return KcsMessage(parcel)
        }

        override fun newArray(size: Int): Array<KcsMessage?> {
            return arrayOfNulls(size)
        }
    }

}
