/*
 * Persists the ID-verification flow step as an enum ordinal under one preference key and cleans up
 * files the flow keeps. getState reads lazily on subscribe and defaults to LANDING. wipe clears
 * the key and two file locations, and deleteReservationFiles removes one reservation's folder
 * under the attachments directory.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.persister.impl

import android.content.Context
import com.tornelia.icedroidplus.core.mobilekey.KeyValuePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.TakeIdPictureActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.persister.IdVerificationFlowStatePersister.IdVerificationFlowState
import io.reactivex.Completable
import io.reactivex.Single
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.io.resolve

internal class IdVerificationFlowStatePersisterImpl(
        private val context: Context,
        private val keyValuePersister: KeyValuePersister
) : IdVerificationFlowStatePersister {
    /**
     * Because the ordinal is stored, reordering or inserting enum constants changes which state a
     * saved number maps to.
     */
    override fun saveState(state: IdVerificationFlowState) =
            keyValuePersister.putInt(PREF_ID_VALIDATION_FLOW_STATE, state.ordinal)

    override fun getState(): Single<IdVerificationFlowState> {
        return Single
                .fromCallable {
                    keyValuePersister.getInt(PREF_ID_VALIDATION_FLOW_STATE, IdVerificationFlowState.LANDING.ordinal)
                }
                .map { IdVerificationFlowState.values()[it] }
    }

    /**
     * Delay-error merging runs every action even if another one throws, and reports the error
     * after all of them finish.
     */
    override fun wipe(): Completable = Completable.mergeArrayDelayError(
            Completable.fromAction { keyValuePersister.remove(PREF_ID_VALIDATION_FLOW_STATE) },
            Completable.fromAction {
                File(context.filesDir, "reservation-attachments")
                        .runCatching { deleteRecursively() }
            },
            Completable.fromAction { TakeIdPictureActivity.deleteTempFiles(context) }
    )

    override fun deleteReservationFiles(reservationId: String): Completable {
        return Completable.fromAction {
            File(context.filesDir, "reservation-attachments")
                    .resolve(reservationId)
                    .runCatching { deleteRecursively() }
        }
    }

    companion object {
        /** Preference key for id validation flow state*/
        private const val PREF_ID_VALIDATION_FLOW_STATE = "id_validation_flow_state"
    }
}
