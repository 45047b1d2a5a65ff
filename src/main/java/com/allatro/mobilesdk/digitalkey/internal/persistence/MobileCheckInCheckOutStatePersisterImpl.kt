/*
 * Stores task state per reservation and operation type in RxSharedPreferences, serialized through
 * the Gson converter. Each reservation and type pair maps to one preference key, and the
 * preference object for that key is cached in a map that every method shares. Reads and observers
 * see NotStarted for a key never set. Removal deletes only finished states (Completed or Error),
 * and clear deletes every cached key.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

private typealias MapKey = String

internal class MobileCheckInCheckOutStatePersisterImpl(
    private val rxPreferences: RxSharedPreferences,
    private val converter: GsonPreferenceConverter<PersistedState>
) : MobileCheckInCheckOutStatePersister {

    /**
     * Preferences are cached per key on the first get, save or observe for that key.
     */
    private val keyToPreferenceMap: MutableMap<MapKey, Preference<PersistedState>> = HashMap()

    override fun getTaskState(reservationId: String, type: OperationType): Single<PersistedState> {
        // Deferred, so the preference is read when the Single is subscribed, not when it is built.
        return Single.fromCallable {
            // Missing key reads as NotStarted.
            preference(reservationId.asMapKey(type)).get()
        }
    }

    override fun saveTaskState(reservationId: String, state: PersistedState, type: OperationType) {
        val mapKey = reservationId.asMapKey(type)
        // On first use of a key here, the saved state itself becomes the preference default
        // instead of NotStarted.
        keyToPreferenceMap.getOrPut(mapKey) {
            rxPreferences.getObject(mapKey, state, converter)
        }.set(state)
    }

    override fun observeTaskState(
        reservationId: String,
        type: OperationType
    ): Observable<PersistedState> {
        return preference(reservationId.asMapKey(type))
            .asObservable()
            .distinctUntilChanged()
    }

    override fun removeTaskState(reservationId: String, type: OperationType): Boolean {
        var isRemoved = false
        val mapKey = reservationId.asMapKey(type)
        // Remove key only if in state Completed or Error, otherwise still active
        preference(mapKey).get().let {
            if (it == PersistedState.Completed || it == PersistedState.Error) {
                isRemoved = true
                // Deletes the stored value and drops the cached preference, so a later use of the
                // key creates a fresh one.
                keyToPreferenceMap.remove(mapKey)?.delete()
            }
        }
        return isRemoved
    }

    override fun clear(): Completable {
        return Completable.fromAction {
            // Only keys present in the cache are deleted; stored keys this instance has not
            // touched stay in storage.
            keyToPreferenceMap.values.forEach { it.delete() }
            keyToPreferenceMap.clear()
        }
    }

    /** The cached preference for the key, created with NotStarted as its default on first use. */
    private fun preference(mapKey: String): Preference<PersistedState> =
        keyToPreferenceMap.getOrPut(mapKey) {
            rxPreferences.getObject(mapKey, PersistedState.NotStarted, converter)
        }

    private fun MapKey.asMapKey(operationType: OperationType): String {
        // Reservation R1 with a type whose string form is X yields the key R1,X.
        return "$this,$operationType"
    }
}
