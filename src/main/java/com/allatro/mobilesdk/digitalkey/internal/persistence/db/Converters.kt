/*
 * Room type converters that store an AllatroLockType as its constant name and read it back,
 * passing null through both ways.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.TypeConverter
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

internal class Converters {

    @TypeConverter
    fun lockTypeToString(lockType: AllatroLockType?): String? = lockType?.name

    @TypeConverter
    fun stringToLockType(lockTypeStr: String?): AllatroLockType? = lockTypeStr?.let {
        // valueOf throws IllegalArgumentException for any text that is not an exact constant name.
        AllatroLockType.valueOf(lockTypeStr)
    }
}
