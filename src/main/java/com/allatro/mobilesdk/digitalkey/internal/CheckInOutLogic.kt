/*
 * Starts mobile check-in and check-out tasks on a remote client and tracks their progress through
 * a persisted state kept per reservation and operation type. The three public start methods all go
 * through startTask. It sends the request only when the persister reports NotStarted, then records
 * either Started, with a start time and the returned task id, or Error. The listener method
 * watches that persisted state and, once it is Started, polls the task status every five seconds.
 * It maps remote states to public TaskState values, gives up after five minutes, and removes the
 * persisted entry when its stream ends.
 */
package com.allatro.mobilesdk.digitalkey.internal

import android.content.Context
import android.util.Base64
import com.allatro.android.logger.Logger
import com.allatro.api.v1.CheckInAttachment
import com.allatro.api.v1.TaskDetails
import com.allatro.api.v1.TaskState
import com.allatro.mobilesdk.digitalkey.api.TaskState as CheckInState
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KcsBaseClient
import com.allatro.mobilesdk.digitalkey.internal.persistence.MobileCheckInCheckOutStatePersister
import com.allatro.mobilesdk.digitalkey.internal.persistence.OperationType
import com.allatro.mobilesdk.digitalkey.internal.persistence.PersistedState
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachment
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.CheckInRequestAttachmentsMap
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PaymentTypeInformation
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.Single
import java.util.concurrent.TimeUnit

/**
 * Keeps no progress of its own: the start and listen methods talk only through the persister, so
 * they can be called independently.
 */
internal class CheckInOutLogic(
    private val context: Context,
    private val mobileCheckInCheckOutStatePersister: MobileCheckInCheckOutStatePersister,
    private val kcsBaseClient: KcsBaseClient
) {

    /**
     * Attachments are optional; a missing id document or selfie is passed on as null, and each
     * present one is read and Base64-encoded only when the request lambda actually runs.
     */
    fun internalStartMobileCheckIn(
        reservationId: String,
        attachments: CheckInRequestAttachmentsMap,
        logger: Logger,
        scheduler: Scheduler
    ): Completable {
        return startTask(reservationId, logger, scheduler, OperationType.CHECK_IN) {
            kcsBaseClient.startMobileCheckIn(
                reservationId,
                attachments.idDocument?.toCheckInAttachment(context),
                attachments.selfie?.toCheckInAttachment(context)
            )
        }
    }

    /**
     * The same check-in as above, with the payment token and card details sent alongside the
     * attachments.
     */
    fun internalStartMobileCheckIn(
        reservationId: String,
        creditCardInformation: PaymentTypeInformation.CreditCard,
        attachments: CheckInRequestAttachmentsMap,
        logger: Logger,
        scheduler: Scheduler
    ): Completable {
        return startTask(reservationId, logger, scheduler, OperationType.CHECK_IN) {
            // run makes the card's properties the receiver, so they can be passed without
            // repeating creditCardInformation.
            creditCardInformation.run {
                kcsBaseClient.startMobileCheckInWithPaymentToken(
                    reservationId,
                    creditCardToken,
                    creditCardType,
                    firstSixDigits,
                    lastFourDigits,
                    expirationMonth,
                    expirationYear,
                    attachments.idDocument?.toCheckInAttachment(context),
                    attachments.selfie?.toCheckInAttachment(context)
                )
            }
        }
    }

    /**
     * Check-out carries no attachments or payment data, only the reservation id.
     */
    fun internalStartMobileCheckOut(reservationId: String, logger: Logger, scheduler: Scheduler): Completable {
        return startTask(reservationId, logger, scheduler, OperationType.CHECK_OUT) {
            kcsBaseClient.startMobileCheckOut(reservationId)
        }
    }

    /**
     * The returned Completable is cold: nothing is read or sent until it is subscribed.
     */
    private fun startTask(
        reservationId: String,
        logger: Logger,
        scheduler: Scheduler,
        operationType: OperationType,
        task: () -> Single<TaskDetails>
    ): Completable {
        // Any persisted state other than NotStarted (Started, Error or Completed) completes at
        // once without a request, so calling start twice does not send a second one.
        val completable = mobileCheckInCheckOutStatePersister.getTaskState(reservationId, operationType)
            .flatMapCompletable {
                when (it) {
                    PersistedState.NotStarted -> {
                    }
                    else -> {
                        return@flatMapCompletable Completable.complete()
                    }
                }
                // The lambda is invoked only on this path, so attachment files are opened only for
                // a fresh start.
                task()
                    .observeOn(scheduler)
                    .doOnError {
                        logger.error("Mobile $operationType initial request has failed", it)
                        mobileCheckInCheckOutStatePersister.saveTaskState(
                            reservationId,
                            PersistedState.Error,
                            operationType
                        )
                    }
                    .flatMapCompletable {
                        logger.info("Mobile $operationType initial request was successful")
                        // fromAction defers the save until subscription. The start time is in
                        // seconds on the scheduler's clock, and the listener later subtracts it
                        // from the same clock to measure duration.
                        Completable.fromAction {
                            mobileCheckInCheckOutStatePersister.saveTaskState(
                                reservationId,
                                PersistedState.Started(scheduler.now(TimeUnit.SECONDS), it.data.id),
                                operationType
                            )
                        }
                    }
            }

        return completable
    }

    /**
     * Emits public states until the first SUCCESS or ERROR, which the takeUntil below lets through
     * and then completes on.
     */
    fun listenForCheckInCheckOutOperationState(
        reservationId: String,
        operationType: OperationType,
        log: Logger,
        scheduler: Scheduler
    ): Observable<CheckInState> {
        // flatMap keeps an earlier inner polling stream running if the persisted state emits
        // again, rather than switching away from it.
        return mobileCheckInCheckOutStatePersister.observeTaskState(reservationId, operationType)
            .observeOn(scheduler)
            .flatMap { state ->
                log.debug("Got new persisted check-in/out operation state: $state")
                when (state) {
                    is PersistedState.NotStarted -> Observable.just(CheckInState.NOT_STARTED)
                    is PersistedState.Error -> Observable.just(CheckInState.ERROR)
                    is PersistedState.Started -> {
                        // repeatWhen resubscribes to the status request five seconds after each
                        // successful response. Any request error ends polling with
                        // onErrorResumeNext, which substitutes FAILURE.
                        kcsBaseClient.getTaskStatus(state.taskId)
                            .repeatWhen { it.delay(5, TimeUnit.SECONDS, scheduler).doOnNext { log.debug("Check-in/out operation state polling delay triggered") } }
                            .map { it.data.attributes.status }
                            .onErrorResumeNext(Flowable.just(TaskState.FAILURE))
                            .map {
                                when (it) {
                                    TaskState.PENDING,
                                    TaskState.RECEIVED,
                                    TaskState.STARTED,
                                    TaskState.RETRY -> {
                                        // Example: started at 1000 and now 1070 gives 70 seconds,
                                        // which reports IN_PROGRESS_FOR_LONG_TIME. At 1301 it is
                                        // 301 seconds, above 60 * 5, which reports ERROR. That
                                        // timeout ERROR is emitted but, unlike the FAILURE branch,
                                        // not saved to the persister.
                                        val checkInDuration = scheduler.now(TimeUnit.SECONDS) - state.startTime
                                        log.info("Check-in/out operation duration: $checkInDuration seconds")
                                        when {
                                            checkInDuration > 60 * 5 -> {
                                                log.info("Operation takes too much time - stop polling")
                                                log.forceLogUpload()
                                                CheckInState.ERROR
                                            }
                                            checkInDuration > 60 -> {
                                                log.info("Check-in/out operation is not finished yet and process takes much time")
                                                CheckInState.IN_PROGRESS_FOR_LONG_TIME
                                            }
                                            else -> {
                                                log.info("Check-in/out operation is not finished yet")
                                                CheckInState.IN_PROGRESS
                                            }
                                        }
                                    }
                                    // The persisted state is set to Completed before SUCCESS is
                                    // emitted. A later emission of Completed maps to an empty
                                    // stream, so it adds nothing.
                                    TaskState.SUCCESS -> {
                                        log.info("Check-in/out operation is finished successfully")
                                        log.forceLogUpload()
                                        mobileCheckInCheckOutStatePersister.saveTaskState(reservationId, PersistedState.Completed, operationType)
                                        CheckInState.SUCCESS
                                    }
                                    // This also covers request errors, since onErrorResumeNext
                                    // turns them into FAILURE.
                                    TaskState.FAILURE,
                                    TaskState.REVOKED -> {
                                        log.info("Check-in/out operation failed")
                                        log.forceLogUpload()
                                        mobileCheckInCheckOutStatePersister.saveTaskState(reservationId, PersistedState.Error, operationType)
                                        CheckInState.ERROR
                                    }
                                }
                            }
                            .toObservable()
                    }
                    is PersistedState.Completed -> Observable.empty<CheckInState>()
                }
            }
            .takeUntil { it == CheckInState.ERROR || it == CheckInState.SUCCESS }
            .doOnComplete { log.info("Check-in/out operation state polling is stopped") }
            .doAfterTerminate {
                // This runs after completion or an error, but not when a subscriber disposes
                // early. A true result from removeTaskState is logged as a finished operation and
                // false as an interrupted one.
                if (mobileCheckInCheckOutStatePersister.removeTaskState(reservationId, operationType)) {
                    log.info("Check-in/out operation is finished, cleared persister for reservation $reservationId")
                } else {
                    log.info("Check-in/out operation is interrupted")
                }
            }
    }

    /**
     * Reads the whole content URI into memory and encodes it as single-line Base64, with no
     * wrapping.
     */
    private fun CheckInRequestAttachment.toCheckInAttachment(context: Context): CheckInAttachment {
        val encoded = context.contentResolver
            .openAssetFileDescriptor(content, "r")
            ?.use { fd ->
                fd.createInputStream().use { inputStream ->
                    Base64.encodeToString(inputStream.readBytes(), Base64.NO_WRAP)
                }
            }

        // If the content resolver returned no descriptor, encoded is null and requireNotNull
        // throws IllegalArgumentException naming the URI. Because the conversion runs inside the
        // request lambda, that exception escapes the lambda rather than reaching doOnError.
        return CheckInAttachment().let {
            it.name = this.name
            it.type = this.type
            it.content = requireNotNull(encoded) { "Content isn't found under $content" }
            it
        }
    }

}
