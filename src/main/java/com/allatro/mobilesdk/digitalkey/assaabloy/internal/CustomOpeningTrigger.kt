/*
 * Acts as a tap-style opening trigger for the lock reader SDK that also listens to reader
 * connections. It turns each connection outcome into one OpeningStatus pushed to subscribers of
 * currentStatus. Scans are logged and then left to the base trigger's decision. A closed
 * connection is judged from the lock's status payload when that payload carries data, and
 * otherwise from the SDK's own status; a failed connection forwards its status. onCreate registers
 * this object as connection listener through the register wrapper and onDestroy unregisters it, so
 * statuses flow only between those two calls.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import android.content.Context

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper.ByteArrayHelper
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.helper.ReaderRegisterWrapper

import io.reactivex.Observable

internal class CustomOpeningTrigger(
    private val context: Context,
    private val logger: Logger,
) : TapOpeningTrigger(context), ReaderConnectionListener {

    /**
     * Read-only view of the relay, so callers can subscribe but not emit; as a PublishRelay it
     * does not replay, so late subscribers miss statuses sent before they subscribed, and the
     * stream never completes or errors.
     */
    val currentStatus: Observable<OpeningStatus> get() = status

    private val status: Relay<OpeningStatus> = PublishRelay.create()

    private val readerRegister = ReaderRegisterWrapper()

    override fun onScanReceived(reader: Reader?): OpeningTriggerAction {
        logger.info("AssaAbloy reader (lock) is found: ${reader?.log()}")

        // The range check only picks which message is logged; the action returned below always
        // comes from the base trigger.
        if (reader != null && reader.isInRange(OpeningType.PROXIMITY)) {
            logger.info("AssaAbloy reader (lock) is ready to be opened")
        } else {
            logger.info("AssaAbloy reader (lock) is not valid or out of range: bleReader=$reader")
        }

        return super.onScanReceived(reader)
    }

    override fun onReaderConnectionOpened(reader: Reader?, openingType: OpeningType?) {
        logger.info("AssaAbloy reader connection opened. Currently used opening type '$openingType'")
    }

    override fun onReaderConnectionClosed(reader: Reader?, openingResult: OpeningResult) {
        logger.info("AssaAbloy reader (lock) connection closed, openingStatus: ${openingResult.openingStatus}")

        // Assigned exactly once in each of the three branches below, so the compiler guarantees a
        // value before it is emitted.
        val status: OpeningStatus
        val payload = openingResult.statusPayload

        // The payload wins over openingStatus only when it is present and the helper finds data in
        // it; a null payload, or one the helper reports as empty, falls through to the SDK's
        // status.
        if (payload != null && ByteArrayHelper.containsData(payload)) {
            // The helper's unlock flag alone decides SUCCESS or REJECTED; the detailed reason is
            // only logged.
            if (ByteArrayHelper.didUnlock(payload)) {
                val result =
                    ByteArrayHelper.detailedUnlockReason(payload)
                logger.info("Door opened, result: $result")
                status = OpeningStatus.SUCCESS
            } else {
                val result =
                    ByteArrayHelper.detailedDidNotUnlockReason(payload)
                logger.info("Door not opened, result: $result")
                status = OpeningStatus.REJECTED
            }
        } else {
            status = openingResult.openingStatus
        }

        // The this prefix is required because the local val status shadows the relay field.
        this.status.accept(status)
    }

    override fun onReaderConnectionFailed(
        reader: Reader?,
        openingType: OpeningType?,
        openingStatus: OpeningStatus?
    ) {
        logger.info("AssaAbloy reader connection failed. openingStatus: '$openingStatus'")

        // A missing status from the SDK is reported as REJECTED, so subscribers always receive a
        // non-null value.
        status.accept(openingStatus ?: OpeningStatus.REJECTED)
    }



    /**
     * Builds a multi-line diagnostic dump of the reader's range, state and supported opening
     * types; it is used only in the scan log.
     */
    private fun Reader.log(): String {
        return StringBuilder().apply {
            appendLine("Reader: ${this@log}")
            appendLine("Info: isInMotionRange=$isInMotionRange")
            appendLine("isInProximityRange=$isInProximityRange")
            appendLine("isInSeamlessRange=$isInSeamlessRange")
            appendLine("isNfcTapPreferred=$isNfcTapPreferred")
            appendLine("isInRange (APPLICATION SPECIFIC)=${isInRange(OpeningType.APPLICATION_SPECIFIC)}")
            appendLine("isInRange (SEAMLESS)=${isInRange(OpeningType.SEAMLESS)}")
            appendLine("isInRange (MOTION)=${isInRange(OpeningType.MOTION)}")
            appendLine("isInRange (PROXIMITY)=${isInRange(OpeningType.PROXIMITY)}")
            appendLine("name=$name")
            appendLine("address=${address()}")
            appendLine("reader_state=${readerState()}")
            appendLine("movement=${movement}")
            appendLine("support_opening_type (APPLICATION_SPECIFIC)=${readerSupportsOpeningType(OpeningType.APPLICATION_SPECIFIC)}")
            appendLine("support_opening_type (SEAMLESS)=${readerSupportsOpeningType(OpeningType.SEAMLESS)}")
            appendLine("support_opening_type (MOTION)=${readerSupportsOpeningType(OpeningType.MOTION)}")
            appendLine("support_opening_type (PROXIMITY)=${readerSupportsOpeningType(OpeningType.PROXIMITY)}")
        }.toString()
    }

    override fun onCreate() {
        super.onCreate()
        logger.info("AssaAbloy opening trigger started (lock scanning is started)")
        // Registration follows super.onCreate, so the connection callbacks above start only once
        // the base trigger is set up; onDestroy mirrors this by unregistering after
        // super.onDestroy.
        readerRegister.register(context, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.info("AssaAbloy opening trigger stopped")
        readerRegister.unregister()
    }
}
