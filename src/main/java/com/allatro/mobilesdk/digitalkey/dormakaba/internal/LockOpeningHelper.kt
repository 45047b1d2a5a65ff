/*
 * Opens a lock through the LEGIC mobile SDK and reports each outcome on one shared OpeningResult
 * stream. Subscribing to the stream returned by startScanning registers this object for file and
 * reader events, activates the file and makes it the project default. When a reader reads the
 * file, the helper answers with the open-lock LC message. The reader's LC reply is then parsed by
 * BLEDataHandler into SUCCESS or FAILURE. stopScanning undoes the activation and registration but
 * does not end the stream.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.utils.BLEDataHandler
import com.legic.mobile.sdk.api.LegicMobileSdkManager
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener
import com.legic.mobile.sdk.api.types.LcMessageMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus
import com.legic.mobile.sdk.api.types.LegicNeonFile
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode
import com.legic.mobile.sdk.api.types.RfInterface
import io.reactivex.Observable

internal class LockOpeningHelper(
    private val legicSdk: LegicMobileSdkManager,
    private val logger: Logger
) : LegicNeonFileEventListener, LegicReaderEventListener {

    /**
     * PublishRelay keeps no history, so results emitted before a subscription are lost. It has no
     * error or completion signal, so failures arrive as FAILURE values.
     */
    private val openingResult: Relay<OpeningResult> = PublishRelay.create()

    fun startScanning(legicFile: LegicNeonFile): Observable<OpeningResult> {

        // Setup runs only on subscription, and each new subscriber repeats the registration and
        // activation. An exception thrown here reaches that subscriber as an error.
        return openingResult.doOnSubscribe {
            legicSdk.registerForFileEvents(this)
            legicSdk.registerForReaderEvents(this)

            legicSdk.activateFile(legicFile)

            legicSdk.setDefault(legicFile, LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT, true)
        }

    }

    /**
     * Subscribers must dispose themselves, because the relay never terminates. If deactivateFile
     * throws, the listeners stay registered.
     */
    @Throws(LegicMobileSdkException::class)
    fun stopScanning(legicFile: LegicNeonFile) {
        legicSdk.deactivateFile(legicFile)
        legicSdk.unregisterAnyEvents(this)
    }

    /**
     * Backend file events play no part in opening, so these overrides do nothing.
     */
    override fun backendFileChangedEvent(legicFile: LegicNeonFile) { }

    override fun backendRequestAddFileDoneEvent(legicStatus: LegicMobileSdkStatus) { }

    override fun backendRequestRemoveFileDoneEvent(legicStatus: LegicMobileSdkStatus) { }

    override fun readerReadFileEvent(legicFile: LegicNeonFile, rfInterface: RfInterface) {
        logger.info("Reader read Event on file  " + legicFile + " on interface "
                + rfInterface)
        try {
            // The request goes back on the interface the reader used. If sending succeeds, nothing
            // is emitted yet; the result comes later through readerLcMessageEvent.
            legicSdk.sendLcMessage(OPEN_LOCK_MESSAGE, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, rfInterface)
        } catch (e: LegicMobileSdkException) {
            logger.error("Failed to send OpenLock message", e)
            openingResult.accept(OpeningResult.FAILURE)
        }
    }

    override fun readerWriteFileEvent(legicFile: LegicNeonFile, rfInterface: RfInterface) {
        logger.info("Reader write Event on file  " + legicFile + " on interface "
                + rfInterface)
    }

    override fun readerLcMessageEvent(dataBuffer: ByteArray, lcMessageMode: LcMessageMode, rfInterface: RfInterface) {
        logger.info("LC message event data: " + Utils.dataToByteString(dataBuffer) + " mode: "
                + lcMessageMode + " on interface " + rfInterface)

        // Any reply not marked as access granted counts as FAILURE, and its error code is logged.
        val handler = BLEDataHandler(dataBuffer)
        if (handler.isAccessGranted) {
            openingResult.accept(OpeningResult.SUCCESS)
        } else {
            logger.info("Unlock error code: " + handler.errorCode)
            openingResult.accept(OpeningResult.FAILURE)
        }
    }

    override fun readerLcMessagePollingEvent(lcMessageMode: LcMessageMode, rfInterface: RfInterface) {
        logger.info("LC message polling event, mode: " + lcMessageMode + " on interface " + rfInterface)
    }

    override fun readerConnectEvent(
        readerIdentifier: Long,
        readerAddressingMode: LegicMobileSdkFileAddressingMode, readerType: Int,
        rfInterface: RfInterface
    ) {
        logger.info(
            "Reader connect event, id : " + readerIdentifier + "/" + readerAddressingMode
                    + " Reader Type: " + readerType + " interface:" + rfInterface
        )
    }

    companion object {
        // Message sent to the reader to request opening the lock
        private val OPEN_LOCK_MESSAGE =
            byteArrayOf(0, 1, 1)
    }
}
