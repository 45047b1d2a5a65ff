/*
 * A Room relation result that pairs one KeyEntity with every LockEntity sharing its reservationId.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence.db

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Relation

internal data class KeyWithLocks(
    @Embedded val key: KeyEntity,
    @Relation(
        parentColumn = "reservationId",
        entityColumn = "reservationId",
        entity = LockEntity::class
    )
    val locks: List<LockEntity>
) {

    @Ignore
    constructor(key: KeyEntity) : this(key, emptyList())
}
