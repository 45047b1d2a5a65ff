/*
 * Holds extra data for each reservation: an expedited check-in flag, saved card details, and
 * captured ID and selfie attachments. reservationId is the primary key, so a reservation has at
 * most one row here, and deleting the reservation deletes the row. Each secondary constructor
 * fills one group and leaves the others false or null, so a row built with one of them carries
 * nothing for the other groups.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.ForeignKey

@Entity(
    tableName = "reservation_meta",
    primaryKeys = ["reservationId"],
    foreignKeys = [
        ForeignKey(
            entity = ReservationEntity::class,
            parentColumns = ["id"],
            childColumns = ["reservationId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
/**
 * Both attachments share one type, so the selfie_file_ prefix keeps their embedded column names
 * apart; ccInfo and each attachment read back null when all of its columns are null.
 */
data class ReservationMetaEntity(
    val reservationId: String,
    @ColumnInfo(defaultValue = "false") val expeditedCheckInAttempted: Boolean,
    @Embedded val ccInfo: ReservationCcInfo?,
    @Embedded val idDocumentAttachment: ReservationCapturedIdAttachment?,
    @Embedded(prefix = "selfie_file_") val selfieFileAttachment: ReservationCapturedIdAttachment?
) {
    /**
     * Card form: wraps the six card fields in ReservationCcInfo, with the flag false and both
     * attachments null.
     */
    constructor(
        reservationId: String,
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ) : this(
        reservationId,
        false,
        ReservationCcInfo(
            cardToken,
            cardType,
            first6Digits,
            last4Digits,
            expirationMonth,
            expirationYear
        ),
        null, null
    )

    /**
     * Flag-only form, e.g. (id, true) gives a row with the flag set and no card or attachments.
     */
    constructor(
        reservationId: String,
        expeditedCheckInAttempted: Boolean
    ) : this(reservationId, expeditedCheckInAttempted, null, null, null)

    /**
     * Attachment form: either attachment may be null, and the flag is false.
     */
    constructor(
        reservationId: String,
        idDocumentAttachment: ReservationCapturedIdAttachment?,
        selfieFileAttachment: ReservationCapturedIdAttachment?
    ) : this(reservationId, false, null, idDocumentAttachment, selfieFileAttachment)

    /**
     * Empty row: the flag is false and every embedded group is null.
     */
    constructor(
        reservationId: String,
    ) : this(reservationId, false, null, null, null)
}
