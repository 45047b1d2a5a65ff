/*
 * Keeps an ID-verification task state for each reservation and match type in RxSharedPreferences,
 * caching one Preference per combined key in a HashMap. Saving or observing a key is what creates
 * its cached Preference. Reading, removing and clearing only look at entries already in the map,
 * so a key not yet saved or observed on this instance reads as NotStarted and is left alone by
 * clear.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import com.f2prateek.rx.preferences2.Preference
import com.f2prateek.rx.preferences2.RxSharedPreferences

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

internal class IdVerificationMatchPersisterImpl(
    private val rxPreferences: RxSharedPreferences,
    private val converter: GsonPreferenceConverter<IdVerificationPersistedState>
) :
    IdVerificationMatchPersister {

    private val keyToPreferenceMap: MutableMap<String, Preference<IdVerificationPersistedState>> =
        HashMap()

    override fun getTaskState(
        reservationId: String,
        type: MatchType
    ): Single<IdVerificationPersistedState> {
        return Single.fromCallable {
            keyToPreferenceMap[reservationId.asMapKey(type)]?.get() ?: IdVerificationPersistedState.NotStarted
        }
    }

    override fun saveTaskState(
        reservationId: String,
        state: IdVerificationPersistedState,
        type: MatchType
    ) {
        val persisterKey = reservationId.asMapKey(type)
        if (keyToPreferenceMap[persisterKey] == null) {
            // The state being saved also serves as the preference default; the set call below
            // writes it in either case.
            val preference = rxPreferences.getObject(
                persisterKey,
                state,
                converter
            )
            keyToPreferenceMap[persisterKey] = preference
        }
        keyToPreferenceMap[persisterKey]!!.set(state)
    }

    override fun observeTaskState(
        reservationId: String,
        type: MatchType
    ): Observable<IdVerificationPersistedState> {
        val persisterKey = reservationId.asMapKey(type)
        var preference = keyToPreferenceMap[persisterKey]
        if (preference == null) {
            preference = rxPreferences.getObject(
                persisterKey,
                IdVerificationPersistedState.NotStarted,
                converter
            )
            keyToPreferenceMap[persisterKey] = preference
        }

        // asObservable emits the current value on subscribe and then each change, and
        // distinctUntilChanged drops consecutive equal values, so saving the same state twice
        // notifies only once.
        return preference
            .asObservable()
            .distinctUntilChanged()
    }

    override fun removeTaskState(reservationId: String, type: MatchType): Boolean {
        val persisterKey = reservationId.asMapKey(type)
        // Only Completed or Error count as finished. For NotStarted, Started or an uncached key
        // the result is false and nothing is deleted.
        val isFinishedState = keyToPreferenceMap[persisterKey]?.get()
            .takeIf { it == IdVerificationPersistedState.Completed || it == IdVerificationPersistedState.Error}
            .let { it != null }
        return if (isFinishedState) {
            keyToPreferenceMap.remove(persisterKey)?.delete()
            isFinishedState
        } else {
            false
        }
    }

    override fun clear(): Completable {
        return Completable.fromAction {
            keyToPreferenceMap.values.forEach { it.delete() }
            keyToPreferenceMap.clear()
        }
    }

    private fun String.asMapKey(matchType: MatchType): String {
        // For example, reservation r1 gives r1 followed by a comma and the match type's toString
        // form.
        return "$this,$matchType"
    }
}
