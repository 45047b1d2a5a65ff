/*
 * Contract for saving the guest's place in the ID verification flow and clearing it. Reads and
 * deletions are deferred Rx sources, while saveState returns nothing.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.persister

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Keeps where the guest is in the ID verification flow, and the captured ID files.
 */
interface IdVerificationFlowStatePersister {
    fun saveState(state: IdVerificationFlowState)
    fun getState(): Single<IdVerificationFlowState>
    fun wipe(): Completable
    fun deleteReservationFiles(reservationId: String): Completable

    enum class IdVerificationFlowState {
        LANDING
    }
}
