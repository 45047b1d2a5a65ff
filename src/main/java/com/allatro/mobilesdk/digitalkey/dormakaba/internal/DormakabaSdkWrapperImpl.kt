/*
 * Wraps the LEGIC mobile SDK to find key files for a reservation, matching on reservation metadata
 * and ignoring keys created no later than the reservation's blacklist date. Most lookups read
 * files directly from the SDK. isThereKeyForReservation can instead first synchronize with the
 * backend through a one-shot listener. Starting a scan hands the first eligible file to
 * LockOpeningHelper, while stopping goes through every matching file and logs SDK failures.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileState
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import org.threeten.bp.LocalDateTime

internal class DormakabaSdkWrapperImpl(
    private val dormakabaBlacklistKeyManager: DormakabaBlacklistKeyManager,
    private val legicSdk: LegicMobileSdkManager,
    private val logger: Logger
) : DormakabaSdkWrapper {

    private val lockOpeningHelper: LockOpeningHelper =
        LockOpeningHelper(legicSdk, logger)

    override fun getKeyCreationDates(reservationId: String): Single<List<LocalDateTime>> {
        // Runs on subscription. Only files that carry a creation timestamp are kept, so the !! in
        // the map never meets a missing key; an unparsable timestamp surfaces as the Single's
        // error.
        return Single.fromCallable {
            getNeonFilesByReservationId(reservationId)
                .filter { it.metaData.containsKey(META_KEY_CREATED_TIMESTAMP) }
                .map { getCreationDate(it)!! }
        }
    }

    private fun fetchNeonFiles(): Single<List<LegicNeonFile>> {
        // Deferred so that each subscription registers its own listener and starts its own
        // synchronization.
        return Single.defer {
            val syncSubject = SingleSubject.create<List<LegicNeonFile>>()

            val syncListener = object : LegicMobileSdkSynchronizeEventListener {
                override fun backendSynchronizeStartEvent() {
                    // do nothing
                }

                override fun backendSynchronizeDoneEvent(sdkStatus: LegicMobileSdkStatus) {
                    if (sdkStatus.isSuccess) {
                        // Only files in the DEPLOYED state are reported, and an empty list is
                        // still a success.
                        val keys = legicSdk.getAllFilesWithState(LegicNeonFileState.DEPLOYED)

                        if (keys.isNotEmpty()) {
                            keys.forEach { file ->
                                val metaStrings = extractLegicFileMetaStrings(file)
                                logger.info("Got Dormakaba key id: ${String(file.fileId)}\nwith meta: $metaStrings")
                            }
                        }
                        else {
                            logger.info("There are no deployed Dormakaba keys")
                        }

                        syncSubject.onSuccess(keys)
                    } else {
                        syncSubject.onError(
                            DormakabaSdkError("Error during fetching Neon files (keys)", sdkStatus)
                        )
                    }
                }
            }

            // The listener is registered before the sync starts, so the done event reaches it.
            legicSdk.registerForSynchronizeEvents(syncListener)
            legicSdk.synchronizeWithBackend()

            // Whether the sync succeeds or fails, the listener is unregistered as the result is
            // delivered, so no listener stays attached after a sync.
            syncSubject.doOnEvent { _, _ ->
                legicSdk.unregisterForSynchronizeEvents(syncListener)
            }
        }
    }

    internal fun extractLegicFileMetaStrings(file: LegicNeonFile) =
        file.metaData.map { entry -> "${entry.key} = ${entry.value.stringValue}" }.joinToString("\n")

    override fun isThereKeyForReservation(
        reservationId: String,
        fetchFromServer: Boolean
    ): Single<Boolean> {
        return dormakabaBlacklistKeyManager.getBlacklistKeyDate(reservationId)
            .toSingle(LocalDateTime.MIN)
            .flatMap { blackListedDateTime ->
                Single.defer {
                    if (fetchFromServer) {
                        fetchNeonFiles()
                    } else {
                        Single.just(
                            legicSdk.getAllFilesWithState(LegicNeonFileState.DEPLOYED)
                        )
                    }
                }.map {
                    // Creation must be strictly after the blacklist date: if the blacklist is at
                    // 10:00, a key created at 10:00 does not count. Files without a timestamp
                    // never count.
                    it.any {
                        it.metaData[META_KEY_RESERVATION_NUMBER]?.stringValue == reservationId
                                && getCreationDate(it)?.isAfter(blackListedDateTime) == true
                    }
                }
            }
    }

    override fun startScanning(reservationId: String): Observable<OpeningResult> {
        // Reads files locally without syncing. If no file is newer than the blacklist date, first
        // throws and the Observable ends with that error.
        return dormakabaBlacklistKeyManager.getBlacklistKeyDate(reservationId)
            .toSingle(LocalDateTime.MIN)
            .map { blackListedDateTime ->
                getNeonFilesByReservationId(reservationId)
                    .first { getCreationDate(it)?.isAfter(blackListedDateTime) == true }
            }
            .flatMapObservable {
                logger.info("Start Dormakaba lock scanning with Legic file: ${extractLegicFileMetaStrings(it)}")
                lockOpeningHelper.startScanning(it)
            }
    }

    override fun stopScanning(reservationId: String) {
        // Every file for the reservation is stopped, whatever its blacklist date, and a failure on
        // one file does not skip the rest.
        getNeonFilesByReservationId(reservationId).forEach {
            logger.info("Stop Dormakaba lock scanning for Legic file: ${extractLegicFileMetaStrings(it)}")
            try {
                lockOpeningHelper.stopScanning(it)
            }
            catch (e: LegicMobileSdkException) {
                logger.error("Failed to stop file scanning", e)
            }
        }
    }

    private fun getCreationDate(file: LegicNeonFile): LocalDateTime? {
        // Returns null when the timestamp is absent; otherwise the value is parsed with
        // Utils.KEY_DATE_FORMATTER, and a malformed value throws.
        return if (!file.metaData.containsKey(META_KEY_CREATED_TIMESTAMP)) {
            null
        } else {
            val timestamp = file.metaData[META_KEY_CREATED_TIMESTAMP]!!.stringValue
            LocalDateTime.parse(timestamp, Utils.KEY_DATE_FORMATTER)
        }
    }

    private fun getNeonFilesByReservationId(reservationId: String): List<LegicNeonFile> {
        // An SDK failure is logged and yields an empty list, so callers see no keys rather than an
        // error.
        return try {
            legicSdk.allFiles
                .filter {
                    it.metaData.containsKey(META_KEY_RESERVATION_NUMBER)
                            && it.metaData[META_KEY_RESERVATION_NUMBER]?.stringValue == reservationId
                }
        }
        catch (e: LegicMobileSdkException) {
            logger.error("Failed to get list of Dormakaba files", e)
            emptyList()
        }
    }

    companion object {
        /**
         * Metadata keys are read from each LEGIC file.
         */
        private const val META_KEY_CREATED_TIMESTAMP = "TimeStampUTC"
        private const val META_KEY_RESERVATION_NUMBER = "ReservationNumber"
    }
}
