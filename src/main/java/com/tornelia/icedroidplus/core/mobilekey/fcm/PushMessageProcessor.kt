/*
 * Queues incoming push payloads and handles them one at a time on the IO scheduler: it shows a
 * reservation notification, asks the SDK to resync key status, or only logs. processMessage just
 * pushes into a PublishProcessor, and the pipeline built in init does the rest. That pipeline
 * first checks key and content pushes against the hotel ids of the stored reservations, then
 * dispatches by payload type. Notification ids are allocated through the DAO before a notification
 * is posted. A failure while handling one message is logged and swallowed, so later messages still
 * run.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.app.NotificationCompat

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceAllatroGlue
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationDao
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationNotificationEntity
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.Session

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers

class PushMessageProcessor @JvmOverloads constructor(
    private val context: Context,
    private val iceAllatroGlue: IceAllatroGlue,
    private val reservationNotificationDao: ReservationNotificationDao,
    var iceDescriptionsProvider: (String, String) -> String = { pageKey, compenentId ->
        IceDescriptions.get(context, pageKey, compenentId)
    }
) {

    // Declared above init so the queue exists when init subscribes to it. The subscription is made
    // during construction, so every message passed in afterwards reaches the pipeline.
    private val pushMessageQueue = PublishProcessor.create<PushMessageData>()

    // Returns at once. The handling runs later on an IO thread, in the order the messages were
    // queued.
    fun processMessage(data: PushMessageData) {
        pushMessageQueue.onNext(data)
    }

    // A null or empty affiliate id always passes. Otherwise both sides are compared with hyphens
    // removed, so "ab-12" matches hotel id "ab12". With no stored reservations the list is empty
    // and the push is blocked. defer reads the reservations anew for each message.
    private fun filterPushByAffId(affId: String?): Single<Boolean> =
        Single.defer {
            if (affId.isNullOrEmpty()) Single.just(true)
            else iceAllatroGlue.mobileKeyStatePersister.getAllReservations()
                .map { reservations ->
                    reservations.map { it.hotel.id.replace("-", "") }
                }
                .map { affIdList -> affIdList.contains(affId.replace("-", "")) }
        }


    // onBackpressureBuffer holds messages that arrive while one is still in work.
    // concatMapCompletable starts the next message only after the current one completes. The
    // per-message onErrorComplete keeps one failure from ending the stream, and repeat
    // resubscribes to the queue if the outer stream completes.
    init {
        pushMessageQueue
            .onBackpressureBuffer()
            .observeOn(Schedulers.io())
            .concatMapCompletable { pushMessageData ->
                (when (pushMessageData) {
                    is PushMessageKey -> filterPushByAffId(pushMessageData.affiliateId)
                        .flatMapCompletable { pass ->
                            if (pass) processKeyPushMessage(pushMessageData)
                            else Completable.fromAction {
                                // A blocked push completes normally, so the queue moves on to the
                                // next message.
                                IceLogger.d(
                                    TAG,
                                    "PushMessageKey was blocked, affiliateId: ${pushMessageData.affiliateId}"
                                )
                            }
                        }

                    is PushMessageContent -> filterPushByAffId(pushMessageData.affiliateId)
                        .flatMapCompletable { pass ->
                            if (pass) processContentMessage(pushMessageData)
                            else Completable.fromAction {
                                IceLogger.d(
                                    TAG,
                                    "PushMessageContent was blocked, affiliateId: ${pushMessageData.affiliateId}"
                                )
                            }
                        }

                    is PushMessageAppInstall -> Completable.fromAction {
                        // App install pushes are only logged.
                        IceLogger.d(TAG, "App install has changed: $pushMessageData")
                    }

                    else -> Completable.fromAction {
                        IceLogger.w(TAG, "Unknown push data: $pushMessageData")
                    }
                }).doOnError {
                    // return Completable.complete() after log exception
                    IceLogger.e(TAG, "push processing FAILED", it)
                }.onErrorComplete()
            }
            .onErrorComplete()
            // and continue on stream after error
            .repeat()
            .subscribe()
    }


    // Both reservationId and keyId must be present; otherwise the push is logged as an error and
    // completes without other work.
    private fun processKeyPushMessage(pushMessageData: PushMessageKey): Completable =
        if (pushMessageData.reservationId === null || pushMessageData.keyId === null) {
            Completable.fromAction {
                IceLogger.e(
                    TAG,
                    "Received Push about key, Reservation ID and Key ID have to be not null!"
                )
            }
        } else {
            when (pushMessageData.actionType) {
                // A null affiliateId passes the filter but makes requireNotNull throw here. The
                // throw happens inside flatMapCompletable, so it becomes an error that init logs
                // and swallows.
                PushActionType.KEY_ACTIVATED -> showContentMessageNotification(
                    requireNotNull(pushMessageData.affiliateId),
                    requireNotNull(pushMessageData.reservationId),
                    pushMessageData.keyId,
                    iceDescriptionsProvider("mobileKey", "keyActivated")
                )

                // reservationId was checked non-null above. The log runs on subscription, and
                // "Revoke key DONE" is logged only after the SDK sync completes.
                PushActionType.KEY_EXPIRED, PushActionType.KEY_REVOKED ->
                    iceAllatroGlue.sdk
                        .flatMapCompletable { sdk ->
                            sdk.synchronizeKeyStatus(pushMessageData.reservationId!!)
                        }
                        .doOnSubscribe {
                            IceLogger.d(
                                TAG,
                                "Received Push about ${pushMessageData.actionType} " +
                                        "key ID: ${pushMessageData.keyId} " +
                                        "for Reservation ID: ${pushMessageData.reservationId}"
                            )
                        }
                        .doOnComplete { IceLogger.d(TAG, "Revoke key DONE") }

                else -> Completable.fromAction {
                    // Other action types are only logged.
                    IceLogger.d(
                        TAG,
                        "Received Push about ${pushMessageData.actionType} " +
                                "key ID: ${pushMessageData.keyId} " +
                                "for Reservation ID: ${pushMessageData.reservationId}"
                    )
                }
            }
        }

    // mergeArrayDelayError runs the message refresh and the notification branch together and
    // completes once both finish. An error in one does not cancel the other; it is reported after
    // both end.
    private fun processContentMessage(pushMessageData: PushMessageContent): Completable {
        return Completable.mergeArrayDelayError(
            Session.getInstance().updateMessages(context),
            if (pushMessageData.contentType == PushContentType.RESERVATION && pushMessageData.message != null) {
                // fall back to the content ID when no reservation ID is given
                val reservationId = if (pushMessageData.reservationId.isNullOrEmpty()) {
                    pushMessageData.contentId
                } else {
                    pushMessageData.reservationId
                }
                showContentMessageNotification(
                    requireNotNull(pushMessageData.affiliateId),
                    requireNotNull(reservationId),
                    null,
                    pushMessageData.message
                )
            } else {
                // Content pushes that are not reservations, or that carry no message, only log.
                // The message refresh above still runs.
                Completable.fromAction {
                    IceLogger.w(TAG, "Unknown push data: $pushMessageData")
                }
            }
        )
    }


    // The new id is the stored maximum plus one, so a max of 5 gives 6 and a max of 0 gives 1.
    // Once the max reaches 111 or more (112 - 111 = 1), all rows are deleted and the new id
    // becomes Int.MIN_VALUE + 1. After that the max is negative, the > 0 test fails, and ids keep
    // counting up from there.
    private fun showContentMessageNotification(
        affiliateId: String,
        reservationId: String,
        keyId: String?,
        message: String
    ): Completable = reservationNotificationDao.getMaxNotificationId()
        .flatMap { maxNotificationId ->
            if (maxNotificationId > 0 && (112 - maxNotificationId) <= 1) {
                reservationNotificationDao
                    .deleteAll()
                    .toSingleDefault(Int.MIN_VALUE)
            } else {
                Single.just(maxNotificationId)
            }
        }
        .flatMap { lastNotificationId ->
            val newNotificationId = lastNotificationId + 1
            // toSingleDefault passes the new id on, so the stored row and the posted notification
            // share the same id.
            reservationNotificationDao
                .insert(
                    ReservationNotificationEntity(
                        null,
                        affiliateId,
                        reservationId,
                        keyId,
                        newNotificationId
                    )
                )
                // return last emitted value
                .toSingleDefault(newNotificationId)
        }
        .doOnSuccess {
            // Registered before every notify so that the channel exists on Android O and later.
            registerNotificationChannels()
            // requireNotNull throws when the package has no launch intent; that error is logged
            // and swallowed by init. CLEAR_TASK with NEW_TASK starts the app in a fresh task that
            // carries the navigateToMenu extra.
            val notifyIntent =
                requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
            notifyIntent.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                putExtra("navigateToMenu", "Mobile Key")
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
            // PendingIntent, updated with the latest extras.
            val pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // The builder context is wrapped in IceThemeUtils.propertyTheme, and the notification
            // is posted on the reservations channel.
            val notificationBuilder = NotificationCompat.Builder(ContextThemeWrapper(context, IceThemeUtils.propertyTheme), CHANNEL_RESERVATIONS)
                .setSmallIcon(com.tornelia.icedroidplus.core.R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each distinct id shows a separate notification; an id that is already shown is
            // replaced.
            notificationManager.notify(it, notificationBuilder.build())
        }
        .doAfterSuccess { IceLogger.d(TAG, "Display notification with id=$it") }
        .ignoreElement()

    private fun registerNotificationChannels() {
        // Channels exist only from API 26 (O). Below that the builder's channel id has no effect
        // and nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Get the system class to create the Notification Channel.
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Name and description of the Notification Channel
            val name = context.getString(R.string.key_notification_channel_main)
            val description = context.getString(R.string.key_notification_channel_desc_main)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            // Set to the custom values
            val channel =
                NotificationChannel(
                    CHANNEL_RESERVATIONS,
                    name,
                    importance
                )
            // Descriptions for the channel
            channel.description = description
            // Lights and vibration are set on the channel, since from O on the channel settings
            // rule how the notification alerts.
            channel.enableLights(true)
            channel.enableVibration(true)

            // Register channel with system
            notificationManager.createNotificationChannel(channel)
        }
    }

    // CHANNEL_RESERVATIONS must match in both the builder and the channel registration, or
    // notifications would target an unregistered channel.
    companion object {
        private const val TAG = "PushMessageProcessor"
        private const val CHANNEL_RESERVATIONS = "reservations"
    }
}
