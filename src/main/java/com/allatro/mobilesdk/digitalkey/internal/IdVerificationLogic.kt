/*
 * Runs identity matches (a selfie against the document, a document name against the reservation)
 * as server-side tasks whose progress is stored per reservation and match type. Starting a match
 * sends the first request only when the stored state is NotStarted, then stores either Started,
 * with the task id and start time, or Error. A separate listener watches the stored state, polls
 * the task status while it is Started, and maps server statuses and elapsed time to TaskState
 * values. When the listener's stream ends, it removes the stored entry. Incode verification is a
 * separate one-shot request that returns the validity flag.
 */
package com.allatro.mobilesdk.digitalkey.internal

import android.annotation.SuppressLint
import com.allatro.android.logger.Logger
import com.allatro.api.v1.AcuantVerificationResponse
import com.allatro.api.v1.IncodeVerificationResponse
import com.allatro.api.v1.Task
import com.allatro.mobilesdk.digitalkey.api.TaskState
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseIncodeVerificationClient
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseLastNameMatchClient
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationMatchPersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState.Completed
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState.Error
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState.NotStarted
import com.allatro.mobilesdk.digitalkey.internal.persistence.IdVerificationPersistedState.Started
import com.allatro.mobilesdk.digitalkey.internal.persistence.MatchType
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import java.util.concurrent.TimeUnit
import com.allatro.api.v1.TaskState as ApiTaskState

/**
 * The start methods and the listener share no fields; they communicate only through
 * idVerificationMatchPersister, keyed by reservationId and MatchType.
 */
internal class IdVerificationLogic(
    private val idVerificationMatchPersister: IdVerificationMatchPersister,
    private val kcsBaseClient: KcsBaseClient,
    private val kcsBaseLastNameMatchClient: KcsBaseLastNameMatchClient,
    private val kcsBaseIncodeVerificationClient: KcsBaseIncodeVerificationClient
) {
    /**
     * All three values are in seconds and are compared with scheduler.now(TimeUnit.SECONDS).
     */
    companion object {
        // Acuant Verification operation state polling delay
        private const val TASK_REQUEST_RETRY_TIME = 5L

        // Acuant Verification operation duration after which it is reported as long-running
        private const val LONG_RUNNING_VERIFICATION_TIME = 60L

        // Acuant Verification operation duration when we need to stop the process
        private const val MAX_VERIFICATION_TIME = 5 * 60L
    }

    /**
     * The selfie request is sent only if no state is stored yet for this reservation and
     * MatchType.SELFIE; otherwise the Completable finishes without a network call.
     */
    fun internalMatchSelfie(
        reservationId: String,
        selfie: File,
        logger: Logger,
        scheduler: Scheduler
    ): Completable {
        return startTask(
            reservationId = reservationId,
            log = logger,
            scheduler = scheduler,
            operationType = MatchType.SELFIE,
            task = {
                kcsBaseClient.matchSelfieWithDocument(
                    reservationId,
                    selfie
                )
            }
        )
    }

    /**
     * Works like internalMatchSelfie, but for MatchType.LAST_NAME and the given documentId.
     */
    fun internalMatchLastName(
        reservationId: String,
        documentId: String,
        logger: Logger,
        scheduler: Scheduler
    ): Completable {
        return startTask(
            reservationId = reservationId,
            log = logger,
            scheduler = scheduler,
            operationType = MatchType.LAST_NAME,
            task = {
                kcsBaseLastNameMatchClient.matchDocumentNameWithReservation(
                    reservationId,
                    documentId
                )
            }
        )
    }

    @Suppress("MaximumLineLength", "MaxLineLength")
    private fun startTask(
        reservationId: String,
        log: Logger,
        scheduler: Scheduler,
        operationType: MatchType,
        task: () -> Single<AcuantVerificationResponse>,
    ): Completable {
        // Reads the stored state once. Any state other than NotStarted (Started, Completed or
        // Error) completes at once, so repeated calls never send a second initial request for the
        // same match.
        return idVerificationMatchPersister.getTaskState(reservationId, operationType)
            .flatMapCompletable { persistedState ->
                when (persistedState) {
                    is NotStarted -> {
                        // The task lambda is called only in this branch, so the request is built
                        // only when a new match is actually needed.
                        task()
                            .observeOn(scheduler)
                            .doOnError { exception ->
                                log.error(
                                    "Acuant Verification $operationType initial request has failed",
                                    exception
                                )
                                // Error is stored before the failure reaches the subscriber, so a
                                // listener on the same match emits ERROR.
                                idVerificationMatchPersister.saveTaskState(
                                    reservationId,
                                    Error, operationType
                                )
                            }
                            .flatMapCompletable { response ->
                                log.info("Acuant Verification $operationType initial request was successful")
                                // fromAction defers the save until the inner Completable is
                                // subscribed, which happens on the scheduler after observeOn.
                                Completable.fromAction {
                                    // With a null or empty id there is nothing to poll, so the
                                    // match is stored as Error instead of Started.
                                    val operationState = if (response.data.id
                                            .isNullOrEmpty()
                                    ) {
                                        Error
                                    } else {
                                        // The start time comes from the same scheduler clock that
                                        // handleTaskStateChange later subtracts from, so both
                                        // values share one time base.
                                        Started(
                                            startTime = scheduler.now(
                                                TimeUnit.SECONDS
                                            ), taskId = response.data.id
                                        )
                                    }
                                    idVerificationMatchPersister.saveTaskState(
                                        reservationId, operationState, operationType
                                    )
                                }
                            }
                    }
                    else -> Completable.complete()
                }
            }
    }

    @SuppressLint("CheckResult")
    fun listenForVerificationState(
        reservationId: String,
        matchType: MatchType,
        log: Logger,
        scheduler: Scheduler
    ): Observable<TaskState> {
        // Each stored state change is turned into TaskState emissions. takeUntil passes the first
        // ERROR or SUCCESS downstream, then completes and disposes any polling still running.
        return idVerificationMatchPersister.observeTaskState(reservationId, matchType)
            .observeOn(scheduler)
            .flatMap { event ->
                handleTaskStateChange(event, reservationId, matchType, scheduler, log)
            }
            .takeUntil { taskState -> taskState == TaskState.ERROR || taskState == TaskState.SUCCESS }
            .doOnComplete { log.info("Acuant Verification operation state polling is stopped") }
            .doAfterTerminate {
                // This runs after completion or error, but not after disposal. The removal result
                // only decides which message is logged.
                if (idVerificationMatchPersister.removeTaskState(reservationId, matchType)) {
                    log.info("Acuant Verification operation is finished, cleared persister for reservation $reservationId")
                } else {
                    log.info("Acuant Verification operation is interrupted")
                }
            }
    }

    @Suppress("MaximumLineLength", "LongMethod")
    private fun handleTaskStateChange(
        event: IdVerificationPersistedState,
        reservationId: String,
        operationType: MatchType,
        scheduler: Scheduler,
        log: Logger
    ): ObservableSource<TaskState> {
        log.debug("Got new persisted Acuant Verification operation state: $event")
        // NotStarted and Error each emit one value. Completed emits nothing, so the listener keeps
        // waiting. Started polls getTaskStatus, and repeatWhen re-requests it 5 seconds after each
        // response. If a request fails, polling stops and a default Task is substituted, whose
        // status then picks a branch below.
        return when (event) {
            is NotStarted -> Observable.just(TaskState.NOT_STARTED)
            is Error -> Observable.just(TaskState.ERROR)
            is Started ->
                kcsBaseClient.getTaskStatus(event.taskId)
                    //Delay between requests
                    .repeatWhen { task ->
                        task.delay(TASK_REQUEST_RETRY_TIME, TimeUnit.SECONDS, scheduler)
                            .doOnNext { log.debug("Acuant Verification operation state polling delay triggered") }
                    }
                    .map { task -> task.data.attributes }
                    .onErrorResumeNext(Flowable.just(Task()))
                    .map { task ->
                        when (task.status) {
                            // Example: startTime 1000 and now 1070 give a duration of 70, which is
                            // above 60, so the result is IN_PROGRESS_FOR_LONG_TIME. Now 1301 gives
                            // 301, which is above 300, so the result is ERROR. Because the
                            // comparisons are strict, exactly 60 is still IN_PROGRESS.
                            ApiTaskState.PENDING, ApiTaskState.RECEIVED, ApiTaskState.STARTED, ApiTaskState.RETRY -> {
                                // Check Duration
                                val duration = scheduler.now(TimeUnit.SECONDS) - event.startTime
                                log.info("Acuant Verification operation duration: $duration seconds")

                                when {
                                    // A timeout only emits ERROR; the stored state stays Started,
                                    // and the listener still ends through takeUntil.
                                    duration > MAX_VERIFICATION_TIME -> {
                                        log.info("Operation takes too much time - stop polling")
                                        log.forceLogUpload()
                                        TaskState.ERROR
                                    }
                                    duration > LONG_RUNNING_VERIFICATION_TIME -> {
                                        log.info("Acuant Verification is not finished yet and process takes much time")
                                        TaskState.IN_PROGRESS_FOR_LONG_TIME
                                    }
                                    else -> {
                                        log.info("Acuant Verification operation is not finished yet")
                                        TaskState.IN_PROGRESS
                                    }
                                }
                            }
                            // The server status SUCCESS only means the task ran. The match counts
                            // as passed only when result is a JSON primitive read as true; false
                            // or a non-primitive result yields ERROR.
                            ApiTaskState.SUCCESS -> {
                                log.info("Acuant Verification operation is finished successfully")
                                log.forceLogUpload()
                                // Completed is stored whatever the result is. If the persister
                                // emits it again, it maps to an empty stream and adds no value.
                                idVerificationMatchPersister.saveTaskState(
                                    reservationId,
                                    Completed, operationType
                                )
                                if (task.result != null &&
                                    task.result.isJsonPrimitive && task.result.asBoolean
                                ) {
                                    TaskState.SUCCESS
                                } else {
                                    TaskState.ERROR
                                }
                            }
                            // FAILURE and REVOKED are stored as Error, so a later read of this
                            // match also reports ERROR.
                            ApiTaskState.FAILURE, ApiTaskState.REVOKED -> {
                                log.info("Acuant Verification operation failed")
                                log.forceLogUpload()
                                idVerificationMatchPersister.saveTaskState(
                                    reservationId,
                                    Error, operationType
                                )
                                TaskState.ERROR
                            }
                            // A missing status emits ERROR without storing anything.
                            null -> TaskState.ERROR
                        }
                    }
                    .toObservable()
            is Completed -> Observable.empty()
        }
    }

    @Suppress("MaximumLineLength")
    fun internalVerifyIncode(reservationId: String, interviewId: String, scheduler: Scheduler): Single<Boolean> {
        return kcsBaseIncodeVerificationClient.verifyIncode(
            reservationId,
            interviewId
        )
            .subscribeOn(scheduler)
            .map<Boolean>(IncodeVerificationResponse::getIdValid)
    }
}
