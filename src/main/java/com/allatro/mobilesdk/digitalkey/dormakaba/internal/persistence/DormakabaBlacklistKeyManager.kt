/*
 * Keeps the blacklist date for each reservation in a Room table through BlacklistKeyDao. Each
 * blocking DAO call is wrapped in an Rx type that subscribes on the IO scheduler, so callers may
 * subscribe from the main thread.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence

import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db.BlacklistKeyDao
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db.BlacklistKeyEntity
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers
import org.threeten.bp.LocalDateTime

/**
 * Per reservation, the creation date of the newest key file that must no longer be used: only files
 * created after it count as the reservation's key.
 */
internal interface DormakabaBlacklistKeyManager {
    fun getBlacklistKeyDate(reservationId: String): Maybe<LocalDateTime>

    fun saveBlacklistKeyDate(reservationId: String, date: LocalDateTime): Completable

    fun removeAllKeyDates(): Completable
}

internal class DormakabaBlacklistKeyManagerImpl(private val blacklistKeyDao: BlacklistKeyDao) : DormakabaBlacklistKeyManager {

    /**
     * The Maybe completes empty when no row exists, because fromCallable treats a null result as
     * empty; otherwise the stored text is parsed back, and text that does not parse becomes an
     * error.
     */
    override fun getBlacklistKeyDate(reservationId: String): Maybe<LocalDateTime> =
        Maybe.fromCallable<LocalDateTime> { blacklistKeyDao.getByReservationId(reservationId)?.let { LocalDateTime.parse(it.blacklistDate) } }
            .subscribeOn(Schedulers.io())

    /**
     * Stores date.toString(), which LocalDateTime.parse reads back; a time with zero seconds is
     * written without them and still parses to the same value. A second save for the same
     * reservation replaces the first, because the DAO uses REPLACE.
     */
    override fun saveBlacklistKeyDate(reservationId: String, date: LocalDateTime): Completable =
        Completable.fromAction { blacklistKeyDao.insert(BlacklistKeyEntity(reservationId, date.toString())) }
            .subscribeOn(Schedulers.io())

    /**
     * Removes the dates of every reservation in one statement.
     */
    override fun removeAllKeyDates(): Completable = Completable.fromAction { blacklistKeyDao.clear() }
        .subscribeOn(Schedulers.io())
}
