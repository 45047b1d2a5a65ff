/*
 * Tracks the steps of capturing an ID document and a selfie for one reservation and saves the
 * captured images as reservation attachments. The state setters and the two navigation events are
 * plain LiveData writes driven by the caller. storeCapturedSelfie and storeCapturedDocument first
 * clear their stored path. Each then writes a JPEG into the app's private files folder on the IO
 * dispatcher and registers it with the persister. It emits the saved path, or null on failure,
 * through a flow that replays one value, and temporary capture files are deleted only after a
 * successful save.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.acuant.acuantdocumentprocessing.model.IDResult
import com.tornelia.icedroidplus.core.global.utility.IceLogger
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyFlowStatePersister
import com.tornelia.icedroidplus.core.mobilekey.idverification.TakeIdPictureActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.Event
import com.tornelia.icedroidplus.core.mobilekey.persistence.db.ReservationCapturedIdAttachment

import io.reactivex.disposables.CompositeDisposable

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class IdVerificationStepsViewModel(
    private val reservationId: String,
    private val reservationStatePersister: MobileKeyFlowStatePersister,
    application: Application
) : AndroidViewModel(application) {

    private val subscriptions = CompositeDisposable()
    var idProcessingResult: IDResult? = null
    var isFromDocument = false

    private val _state = MutableLiveData<IdVerificationStepsState>()
    private val _event = MutableLiveData<Event<IdVerificationActivityEvent>>()

    /**
     * Null while a save is running, after a failed save, and after a selfie save that was given no
     * source path.
     */
    var capturedSelfiePath: String? = null
        private set

    var capturedDocumentPath: String? = null
        private set

    val state: LiveData<IdVerificationStepsState>
        get() = _state

    val event: LiveData<Event<IdVerificationActivityEvent>>
        get() = _event

    fun documentPhotoSuccess() {
        _state.value = IdVerificationStepsState.SCANNING_DOCUMENT_PHOTO_SUCCESS
    }

    fun documentPhotoFail() {
        _state.value = IdVerificationStepsState.SCANNING_DOCUMENT_PHOTO_FAIL
    }

    fun scanningDocumentInProgress() {
        _state.value = IdVerificationStepsState.SCANNING_DOCUMENT_PHOTO_IN_PROGRESS
    }

    fun selfPhotoSuccess() {
        _state.value = IdVerificationStepsState.SCANNING_SELF_PHOTO_SUCCESS
    }

    fun selfPhotoFail() {
        _state.value = IdVerificationStepsState.SCANNING_SELF_PHOTO_FAIL
    }

    fun scanningSelfInProgress() {
        _state.value = IdVerificationStepsState.SCANNING_SELF_PHOTO_IN_PROGRESS
    }

    fun takeDocumentPhoto() {
        _event.value = Event(IdVerificationActivityEvent.DocumentPhotoScreen)
    }

    fun takeSelfPhoto() {
        _event.value = Event(IdVerificationActivityEvent.SelfPhotoScreen)
    }

    /**
     * The returned flow replays its single value, so a collector that subscribes after the save
     * has finished still receives the path or null.
     */
    fun storeCapturedSelfie(path: String?): Flow<String?> {
        val notifier = MutableSharedFlow<String?>(replay = 1)
        // Cleared at once so a path left over from an earlier capture is not read while this save
        // runs.
        capturedSelfiePath = null
        viewModelScope.launch(Dispatchers.IO) {
            val outputPath =
                buildAttachmentPathForReservation(CAPTURED_SELFIE_PHOTO_ATTACHMENT)
            // Removes the previous capture for this reservation before the new one is written.
            outputPath.delete()

            val result = runCatching {
                // A null or blank source is not an error. The result succeeds with null, so temp
                // files are still deleted and null is emitted.
                if (path.isNullOrBlank()) {
                    null
                } else {
                    // overwrite = true lets the copy succeed even if a file is still present at
                    // the target.
                    val attachment = File(path).copyTo(outputPath, overwrite = true)
                    val attachmentUri = Uri.fromFile(attachment)
                    // blockingAwait holds this IO thread until the attachment is recorded and
                    // rethrows its error, which runCatching turns into a failed result.
                    reservationStatePersister
                        .saveSelfieFileAttachment(
                            reservationId,
                            ReservationCapturedIdAttachment(attachmentUri, "image/jpeg")
                        )
                        .blockingAwait()
                    attachment.path
                }
            }
            // On any failure the temporary capture files are kept.
            if (result.isSuccess) {
                TakeIdPictureActivity.deleteTempFiles(getApplication<Application>())
            }
            result.exceptionOrNull()?.also {
                IceLogger.e(TAG, "Failed to store captured selfie", it)
            }

            // getOrNull gives null for every failure, so callers see null both for a missing
            // source and for a failed save.
            capturedSelfiePath = result.getOrNull()
            notifier.tryEmit(capturedSelfiePath)
        }
        return notifier
    }

    /**
     * Encodes the bitmap itself instead of copying a file; otherwise it follows the same clear,
     * write, persist and emit steps as storeCapturedSelfie.
     */
    fun storeCapturedDocument(document: Bitmap): Flow<String?> {
        val notifier = MutableSharedFlow<String?>(replay = 1)
        capturedDocumentPath = null

        viewModelScope.launch(Dispatchers.IO) {
            val outputPath =
                buildAttachmentPathForReservation(CAPTURED_DOCUMENT_PHOTO_ATTACHMENT)
            outputPath.delete()

            val result = runCatching {
                // use closes, and so flushes, the buffered stream before the file's URI is
                // recorded. Quality 100 asks for the least JPEG compression loss.
                outputPath.outputStream().buffered().use {
                    document.compress(Bitmap.CompressFormat.JPEG, 100, it)
                }

                val attachmentUri = Uri.fromFile(outputPath)
                reservationStatePersister
                    .saveIdDocumentAttachment(
                        reservationId,
                        ReservationCapturedIdAttachment(attachmentUri, "image/jpeg")
                    )
                    .blockingAwait()

                outputPath.path
            }
            if (result.isSuccess) {
                TakeIdPictureActivity.deleteTempFiles(getApplication<Application>())
            }
            result.exceptionOrNull()?.also {
                IceLogger.e(TAG, "Failed to store captured document", it)
            }

            capturedDocumentPath = result.getOrNull()
            notifier.tryEmit(capturedDocumentPath)
        }

        return notifier
    }

    /**
     * Example: with reservationId R1 and the selfie type, the path is
     * filesDir/reservation-attachments/R1/CapturedSelfiePhoto-R1.jpg. Each reservation therefore
     * has one fixed file per type, and a new capture replaces the old one. mkdirs creates the
     * folder on first use.
     */
    private fun buildAttachmentPathForReservation(attachmentType: String): File {
        val context = getApplication<Application>()
        val baseDir = File(context.filesDir, ATTACHMENTS_BASE_FOLDER)
        val reservationAttachmentsDir =
            baseDir.resolve(reservationId).apply { mkdirs() }
        return File(reservationAttachmentsDir, "$attachmentType-$reservationId.jpg")
    }

    override fun onCleared() {
        subscriptions.clear()
    }

    enum class IdVerificationStepsState {
        SCANNING_DOCUMENT_PHOTO_SUCCESS,
        SCANNING_DOCUMENT_PHOTO_FAIL,
        SCANNING_DOCUMENT_PHOTO_IN_PROGRESS,
        SCANNING_SELF_PHOTO_SUCCESS,
        SCANNING_SELF_PHOTO_FAIL,
        SCANNING_SELF_PHOTO_IN_PROGRESS,
        SCANNING_PROCESSED
    }

    /**
     * Tells the screen which capture view to open; takeDocumentPhoto and takeSelfPhoto post these.
     */
    sealed class IdVerificationActivityEvent {
        object DocumentPhotoScreen : IdVerificationActivityEvent()
        object SelfPhotoScreen : IdVerificationActivityEvent()
    }

    private companion object {
        private const val TAG = "IdVerificationStepsViewModel"
        /**
         * Folder under the app's private filesDir, holding one subfolder per reservation id.
         */
        private const val ATTACHMENTS_BASE_FOLDER = "reservation-attachments"
        private const val CAPTURED_SELFIE_PHOTO_ATTACHMENT = "CapturedSelfiePhoto"
        private const val CAPTURED_DOCUMENT_PHOTO_ATTACHMENT = "CapturedDocumentPhoto"
    }
}
