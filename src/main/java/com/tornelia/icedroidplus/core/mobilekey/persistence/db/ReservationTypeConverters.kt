/*
 * Lets Room store SDK enums, Instant and Uri as plain columns. Enums map to their constant names
 * and back, an Instant maps to epoch milliseconds, and a Uri maps to its string form. Null passes
 * straight through in both directions.
 */
package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import android.net.Uri
import androidx.room.TypeConverter
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroCreditCardRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import org.threeten.bp.Instant

class ReservationTypeConverters {
    @TypeConverter
    fun fromReservationState(value: AllatroReservationState?): String? = value?.name

    /**
     * valueOf throws IllegalArgumentException for any stored text that is not an exact constant
     * name.
     */
    @TypeConverter
    fun toReservationState(value: String?): AllatroReservationState? = value?.let { AllatroReservationState.valueOf(it) }

    /**
     * The value keeps only milliseconds: 1 s plus 500 ns stores as 1000 and reads back as exactly
     * 1 s.
     */
    @TypeConverter
    fun fromInstant(value: Instant?): Long? = value?.toEpochMilli()

    @TypeConverter
    fun toInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    @TypeConverter
    fun fromCreditCardRequirement(value: AllatroCreditCardRequirement?): String? = value?.name

    /**
     * This converts String to enum despite sharing its inverse's name; Room tells the two apart by
     * parameter and return types.
     */
    @TypeConverter
    fun fromCreditCardRequirement(value: String?): AllatroCreditCardRequirement? = value?.let {
        AllatroCreditCardRequirement.valueOf(it)
    }

    /**
     * Here fromUri reads stored text and toUri writes it, which is the reverse of the from/to
     * naming used by the other pairs.
     */
    @TypeConverter
    fun fromUri(value: String?): Uri? = value?.let { Uri.parse(it) }

    @TypeConverter
    fun toUri(value: Uri?): String? = value?.toString()

    @TypeConverter
    fun fromIdVerificationRequirement(value: IdVerificationRequirement?): String? =
        value?.name

    @TypeConverter
    fun toIdVerificationRequirement(value: String?): IdVerificationRequirement? =
        value?.let { IdVerificationRequirement.valueOf(it) }
}
