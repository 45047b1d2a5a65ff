/*
 * Holds the document screen's image evaluation and its one-shot navigation events. Both evaluation
 * paths post an ImageEvaluationResult to image: one success type per camera and a shared error
 * type, so the screen observes a single stream. The back-side request is posted wrapped in an
 * Event, so it opens the screen once even when the observer attaches again.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.acuant.acuantcommon.model.Error
import com.acuant.acuantimagepreparation.AcuantImagePreparation
import com.acuant.acuantimagepreparation.model.AcuantImage
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.Event
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.AcuantImageEvaluationSuccess
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.ImageEvaluationError
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.RawImageEvaluationSuccess
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Evaluates a captured document photo (the built-in camera's file, or Acuant's image with its quality scores)
 * and asks for the back side when the document has one.
 */
class IdVerificationDocumentPhotoViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Both are written only with postValue, so any thread may write. Several posts before the main
     * thread runs may deliver only the last value.
     */
    private val _image = MutableLiveData<ImageEvaluationResult>()
    private val _event = MutableLiveData<Event<IdVerificationActivityEvent>>()

    val image: LiveData<ImageEvaluationResult>
        get() = _image

    val event: LiveData<Event<IdVerificationActivityEvent>>
        get() = _event

    /** Reads the built-in camera's JPEG off the main thread. */
    fun evaluateImage(path: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // decodeFile returns null for a missing or undecodable file. Turning that null
                // into an IOException sends it down the same error path as a thrown exception.
                BitmapFactory.decodeFile(path) ?: throw IOException("The captured image $path could not be read")
            }
            // Example: a file that decodes yields RawImageEvaluationSuccess holding the bitmap; an
            // unreadable path yields ImageEvaluationError holding the IOException above.
            val evaluation: ImageEvaluationResult = result.fold({ RawImageEvaluationSuccess(it) }, { ImageEvaluationError(it) })
            _image.postValue(evaluation)
        }
    }

    fun evaluateImageWithAcuant(imageUrl: String?) {
        // The Acuant result arrives in a listener, and postValue works from whichever thread calls
        // back. The error description is wrapped in an IOException so it matches the raw path's
        // error type.
        AcuantImagePreparation.evaluateImage(getApplication(), imageUrl, object : AcuantImagePreparation.EvaluateImageListener {
            override fun onSuccess(image: AcuantImage) {
                _image.postValue(AcuantImageEvaluationSuccess(image))
            }

            override fun onError(error: Error) {
                _image.postValue(ImageEvaluationError(IOException(error.errorDescription)))
            }
        })
    }

    /** Called from the upload callback, which may run off the main thread. */
    fun takeDocumentBackSidePhoto() {
        _event.postValue(Event(IdVerificationActivityEvent.DocumentBackSidePhotoScreen))
    }

    sealed class IdVerificationActivityEvent {
        object DocumentBackSidePhotoScreen : IdVerificationActivityEvent()
    }

    sealed class ImageEvaluationResult {
        class AcuantImageEvaluationSuccess(val data: AcuantImage) : ImageEvaluationResult()
        /**
         * The cause is nullable, so observers must cope with an error that carries no Throwable.
         */
        class ImageEvaluationError(val error: Throwable?) : ImageEvaluationResult()
        class RawImageEvaluationSuccess(val data: Bitmap) : ImageEvaluationResult()
    }
}
