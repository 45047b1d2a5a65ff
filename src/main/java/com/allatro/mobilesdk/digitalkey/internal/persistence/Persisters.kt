/*
 * Declares the storage contracts for keys and their locks, reservations, check-in and ID-match
 * progress, and vendor SDK tear-down, plus a JSON converter for rx-preferences. Most calls return
 * Rx types, but the app-install accessors and the task-state save and remove calls are
 * synchronous. Each task state is addressed by a reservation id together with an operation or
 * match type.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroKey
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroLock
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroReservation
import com.allatro.mobilesdk.digitalkey.internal.api.models.SdkInternalAppInstall
import com.f2prateek.rx.preferences2.Preference
import com.google.gson.Gson
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single

/**
 * A plain alias of String, so any String is accepted wherever a ReservationId is asked for.
 */
typealias ReservationId = String

/**
 * getAppInstall has a non-null return type, so an implementation must produce a value even before
 * setAppInstall is ever called.
 */
internal interface AppInstallPersister {
    fun getAppInstall(): SdkInternalAppInstall

    fun setAppInstall(appInstall: SdkInternalAppInstall)
}

/**
 * The digital keys made on this device and the locks they open.
 */
interface KeyManager {
    fun hasKey(reservationId: String): Observable<Boolean>

    /**
     * Returns a Maybe, so a reservation without a stored key completes empty instead of failing.
     */
    fun getKey(reservationId: String): Maybe<AllatroKey>

    /** Removes the key when the server no longer lists it as active or pending. */
    fun updateKeyStatus(reservationId: String): Completable

    fun saveKey(key: AllatroKey): Completable

    fun removeKey(reservationId: String): Completable

    fun removeAllKeys(): Completable

    fun getLocks(reservationId: String): Single<List<AllatroLock>>

    fun replaceLocks(reservationId: String, locks: List<AllatroLock>): Completable
}

/**
 * getReservation returns a Single, which cannot complete empty, so a missing reservation has to
 * surface as an error.
 */
internal interface ReservationManager {
    fun getReservation(reservationId: ReservationId): Single<AllatroReservation>

    fun removeAllReservations(): Completable
}

enum class OperationType {
    CHECK_IN,
    CHECK_OUT
}

enum class MatchType {
    SELFIE,
    LAST_NAME
}

/**
 * Every call takes the reservation id plus an OperationType, so one reservation has a separate
 * state address for check-in and for check-out.
 */
internal interface MobileCheckInCheckOutStatePersister {
    fun getTaskState(reservationId: String, type: OperationType): Single<PersistedState>

    fun saveTaskState(reservationId: String, state: PersistedState, type: OperationType)

    fun observeTaskState(reservationId: String, type: OperationType): Observable<PersistedState>

    /** Removes a finished (completed or failed) state; true when it did. */
    fun removeTaskState(reservationId: String, type: OperationType): Boolean

    fun clear(): Completable
}

internal interface IdVerificationMatchPersister {
    fun getTaskState(reservationId: String, type: MatchType): Single<IdVerificationPersistedState>

    fun saveTaskState(reservationId: String, state: IdVerificationPersistedState, type: MatchType)

    fun observeTaskState(reservationId: String, type: MatchType): Observable<IdVerificationPersistedState>

    /** Removes a finished (completed or failed) state; true when it did. */
    fun removeTaskState(reservationId: String, type: MatchType): Boolean

    fun clear(): Completable
}

/**
 * Marks a lock vendor's SDK whose destroy was started, so that an interrupted destroy is finished later.
 */
internal interface LockSdkDestroyPersister {
    fun markAsDestroying()

    fun markAsDestroyed(): Completable

    fun shouldBeDestroyed(): Boolean
}

/**
 * Stores a preference value as the JSON of [clazz].
 */
class GsonPreferenceConverter<T : Any>(private val gson: Gson, private val clazz: Class<T>) : Preference.Converter<T> {

    /**
     * clazz supplies the target type because T is erased at run time; malformed JSON makes Gson
     * throw JsonSyntaxException.
     */
    override fun deserialize(serialized: String): T = gson.fromJson(serialized, clazz)

    override fun serialize(value: T): String = gson.toJson(value)
}
