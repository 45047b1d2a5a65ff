/*
 * Callbacks for the document photo screen. FrontImageStoredCollector receives the path where the
 * front image was stored and takes one of three branches: it shows an error, starts an Acuant
 * document instance and upload, or moves straight to the result screen. The other function objects
 * are actions for the error screen's button. Every error shown here pairs ErrorDialogCallback with
 * ErrorDismissCallback, so the button only pops the fragment's child back stack. The collector
 * writes documentInstanceID onto the photo fragment before uploading. The result screen later
 * reads that id from its parent fragment to ask for the last-name check.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.graphics.Bitmap
import com.acuant.acuantcommon.type.CardSide
import com.acuant.acuantdocumentprocessing.AcuantDocumentProcessor
import com.acuant.acuantdocumentprocessing.model.IdData
import com.acuant.acuantdocumentprocessing.model.IdOptions
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlow
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.showError
import kotlinx.coroutines.flow.FlowCollector

/**
 * Takes the stored front image on: with Acuant, a document instance is made and the image uploaded to it;
 * without, the capture is done and the result screen follows. A null path means the image was not stored.
 */
class FrontImageStoredCollector(
    private val fragment: IdVerificationDocumentPhotoFragment,
    private val capturedFrontImage: Bitmap
) : FlowCollector<String?> {

    override suspend fun emit(value: String?) {
        // The cast holds only while the fragment sits in an activity that implements
        // IdVerificationFlow; any other host throws ClassCastException here.
        val flow = fragment.requireActivity() as IdVerificationFlow
        if (value == null) {
            // The spinner is hidden before each error or screen change. Only a successful instance
            // creation leaves it on while the upload runs.
            flow.showProgress(false)
            showDocumentError(fragment, getIceDescription(fragment.requireContext(), "documentErrorDescription"))
        } else if (flow.shouldUseAcuant) {
            val options = IdOptions().apply {
                cardSide = CardSide.Front
                isHealthCard = false
            }
            // The callback gets either an error or an instance id. The id is stored on the
            // fragment before the upload because the result screen fetches it from its parent to
            // run the Acuant last-name check.
            AcuantDocumentProcessor.createInstance(options) { instanceId, error ->
                if (error != null) {
                    flow.showProgress(false)
                    showDocumentError(fragment, error.errorDescription)
                } else {
                    fragment.documentInstanceID = instanceId
                    fragment.uploadFrontImageAcuant(instanceId, IdData().apply { image = capturedFrontImage }, options)
                }
            }
        } else {
            flow.showProgress(false)
            // Tells the coming result screen that it belongs to the document step, not the selfie
            // step.
            fragment.viewModel.isFromDocument = true
            fragment.showFragment(IdVerificationProgressOrResultFragment())
        }
    }

    private fun showDocumentError(fragment: IdVerificationDocumentPhotoFragment, message: String) {
        // The error is shown inside R.id.idVerificationFragment of the child fragment manager
        // under a fixed tag. Its button pops that child back stack and then runs
        // ErrorDismissCallback, which does nothing more.
        showError(
            fragment.childFragmentManager,
            R.id.idVerificationFragment,
            "ERROR_FRAGMENT_TAG",
            getIceDescription(fragment.requireContext(), "documentError"),
            message,
            ErrorDialogCallback(ErrorDismissCallback, fragment)
        )
    }
}

/** An unsupported document: the next capture is a retry. */
class ClassificationErrorCallback(private val fragment: IdVerificationDocumentPhotoFragment) : () -> Unit {
    override fun invoke() {
        fragment.isRetrying = true
    }
}

/** Nothing more to do once the error screen is closed. */
object ErrorDismissCallback : () -> Unit {
    override fun invoke() = Unit
}

/** The error screen's button: closes the error screen, then runs the error's own callback. */
class ErrorDialogCallback(
    private val callback: () -> Unit,
    private val fragment: IdVerificationDocumentPhotoFragment
) : () -> Unit {
    override fun invoke() {
        // The pop is requested before the callback runs. popBackStack is asynchronous, so the
        // error screen may still be attached while callback() executes.
        fragment.childFragmentManager.popBackStack()
        callback()
    }
}
