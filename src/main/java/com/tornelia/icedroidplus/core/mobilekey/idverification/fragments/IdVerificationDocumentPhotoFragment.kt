/*
 * Runs one side of an ID document capture: it gets camera permission, opens either the Acuant
 * camera or the in-app picture activity, then has the document photo view model rate the image.
 * The result arrives through the view model's image LiveData. validateImage then shows either the
 * accepted preview or the retake screen. On confirm, a front image is stored through the shared
 * steps view model, and a back image is uploaded to Acuant under documentInstanceID. After a
 * successful upload, the fragment either opens a back-side copy of itself or fetches processing
 * results and shows IdVerificationProgressOrResultFragment. Acuant listener callbacks check
 * isAdded before touching views, because they can arrive after the fragment has been detached.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.get
import androidx.lifecycle.lifecycleScope
import com.acuant.acuantcamera.camera.AcuantCameraActivity
import com.acuant.acuantcamera.camera.AcuantCameraOptions
import com.acuant.acuantcamera.constant.Constants
import com.acuant.acuantcommon.model.Error
import com.acuant.acuantcommon.type.CardSide
import com.acuant.acuantdocumentprocessing.AcuantDocumentProcessor
import com.acuant.acuantdocumentprocessing.model.Classification
import com.acuant.acuantdocumentprocessing.model.IDResult
import com.acuant.acuantdocumentprocessing.model.IdData
import com.acuant.acuantdocumentprocessing.model.IdOptions
import com.acuant.acuantdocumentprocessing.model.ProcessingResult
import com.acuant.acuantdocumentprocessing.service.listener.GetDataListener
import com.acuant.acuantdocumentprocessing.service.listener.UploadImageListener
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.utility.IceAllatroLogger
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlow
import com.tornelia.icedroidplus.core.mobilekey.idverification.TakeIdPictureActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.showError
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.IdVerificationActivityEvent
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.AcuantImageEvaluationSuccess
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.ImageEvaluationError
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationDocumentPhotoViewModel.ImageEvaluationResult.RawImageEvaluationSuccess
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel
import java.io.Serializable
import kotlinx.coroutines.flow.take

/**
 * The same class serves the front and back screens. backSideRequired picks the layout texts, and
 * frontCaptured picks which upload path confirm takes.
 */
class IdVerificationDocumentPhotoFragment : Fragment(R.layout.fragment_id_verification_document_photo) {
    /**
     * Logs permission denials and image evaluation errors.
     */
    private val iceAllatroLogger = IceAllatroLogger()

    /**
     * Set in onAttach from the host activity. It drives the progress overlay and the choice of
     * camera.
     */
    private lateinit var idVerificationFlow: IdVerificationFlow

    /**
     * Scoped to the activity, so the processing result written here is visible to the fragments
     * shown later in the flow.
     */
    val viewModel: IdVerificationStepsViewModel by lazy { ViewModelProvider(requireActivity()).get() }

    /**
     * Scoped to this fragment, so each front or back instance evaluates and keeps its own image.
     */
    private val viewModelDocumentPhoto: IdVerificationDocumentPhotoViewModel by lazy {
        ViewModelProvider(this, DocumentPhotoViewModelFactory(this)).get()
    }

    /**
     * Set only by the front instance on the back-side copy it creates, before that copy is shown;
     * false means the front screen.
     */
    private var backSideRequired = false
    /**
     * When true, confirm treats the image as a back side: validateImage receives !frontCaptured as
     * isFrontImage.
     */
    var frontCaptured = false
    var isRetrying = false
    /**
     * Acuant instance ID used by the back upload and by getData; the front instance copies it into
     * the back-side fragment.
     */
    var documentInstanceID: String? = null
    /**
     * Barcode read by the Acuant camera, sent with the back image; reset to null whenever the
     * in-app camera returns.
     */
    private var capturedBarcodeString: String? = null
    /**
     * Both flags start true and are rewritten on every successful evaluation.
     */
    private var isBlurry = true
    private var hasGlare = true

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement IdVerificationFlow.
        idVerificationFlow = context as IdVerificationFlow
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches STARTED. Denial pops this fragment off the back stack.
     */
    private val requestPermissionCallback = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            initialize()
            observeEvents()
        } else {
            iceAllatroLogger.error("Camera permission is denied")
            parentFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * In-app camera path: the barcode is cleared because this camera supplies none. A Success
     * sends the saved file path for evaluation, a Failure shows the retake screen with no preview,
     * and any other result only hides progress.
     */
    private val takePictureLauncher =
        registerForActivityResult(TakeIdPictureActivity.TakePictureContract()) { result ->
            capturedBarcodeString = null
            when (result) {
                is TakeIdPictureActivity.TakePictureResult.Success -> {
                    idVerificationFlow.showProgress(visibility = true, getText("sdkCropImageAction"))
                    viewModelDocumentPhoto.evaluateImage(result.path)
                }
                is TakeIdPictureActivity.TakePictureResult.Failure -> {
                    idVerificationFlow.showProgress(false)
                    failedImage(preview = null)
                }
                else -> idVerificationFlow.showProgress(false)
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup runs right away when permission is already held; otherwise it is deferred to
        // requestPermissionCallback.
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            initialize()
            observeEvents()
        } else {
            requestPermissionCallback.launch(Manifest.permission.CAMERA)
        }

        // Observed in every case, even while permission is pending, so that an evaluation result
        // always hides progress and updates the screen.
        viewModelDocumentPhoto.image.observe(viewLifecycleOwner) { prepResult ->
            idVerificationFlow.showProgress(visibility = false)
            validateImage(prepResult, !frontCaptured)
        }
    }

    /**
     * Receives the Acuant camera result started in takePhoto with request code 1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only this exact request and result code pair is treated as a capture; anything else just
        // hides the progress overlay.
        if (requestCode == 1 &&
            resultCode == 1
        ) {
            // Kept for uploadBackImageAcuant, which puts it into IdData.barcodeString.
            capturedBarcodeString = data?.getStringExtra(Constants.ACUANT_EXTRA_PDF417_BARCODE)
            idVerificationFlow.showProgress(true, getText("sdkCropImageAction"))
            viewModelDocumentPhoto.evaluateImageWithAcuant(data?.getStringExtra(Constants.ACUANT_EXTRA_IMAGE_URL))
        } else {
            idVerificationFlow.showProgress(false)
        }
    }

    /**
     * Hides the overlay so that it does not stay on screen if the fragment is destroyed
     * mid-operation.
     */
    override fun onDestroy() {
        super.onDestroy()
        idVerificationFlow.showProgress(false)
    }

    /**
     * Picks the front or back texts from backSideRequired, which a back-side copy gets before it
     * is shown.
     */
    private fun initialize() {
        if (!backSideRequired) {
            setScreenFrontImage()
        } else {
            setScreenBackImage()
        }
    }

    private fun observeEvents() {
        // Observed with the fragment as lifecycle owner, not the view. getContentIfNotHandled lets
        // each event wrapper be consumed once, and null content falls into the else branch.
        viewModelDocumentPhoto.event.observe(this) {
            when (it?.getContentIfNotHandled()) {
                IdVerificationActivityEvent.DocumentBackSidePhotoScreen -> {
                    // The back screen is a fresh instance of this class. It is marked as back side
                    // and captured front, and it inherits the instance ID the back upload needs.
                    val nextFragment = IdVerificationDocumentPhotoFragment()
                    nextFragment.backSideRequired = true
                    nextFragment.frontCaptured = true
                    nextFragment.documentInstanceID = documentInstanceID

                    showFragment(nextFragment)
                }
                else -> Unit
            }
        }
    }

    private fun setScreenFrontImage() {
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoTitle).text = getText("documentFrontImageTitle")
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoDescription).text =
            getText("documentFrontImageDescription")

        val shutterButton = requireView().findViewById<TextViewPlus>(R.id.shutterButton)

        shutterButton.text = getText("documentFrontImageShutterButton")
        // Shows the open-camera progress before launching, and the camera result paths hide it
        // again.
        shutterButton.setOnClickListener {
            idVerificationFlow.showProgress(
                visibility = true,
                getText("sdkOpenCameraAction")
            )
            takePhoto()
        }

        // Only the front screen offers back navigation, and it closes the whole activity.
        requireView().findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
            requireActivity().finish()
        }
    }

    private fun setScreenBackImage() {
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoTitle).text = getText("documentBackImageTitle")
        requireView().findViewById<TextViewPlus>(R.id.idvTakePhotoDescription).text =
            getText("documentBackImageDescription")

        val shutterButton = requireView().findViewById<TextViewPlus>(R.id.shutterButton)

        shutterButton.text = getText("documentBackImageShutterButton")
        shutterButton.setOnClickListener {
            idVerificationFlow.showProgress(
                visibility = true,
                getText("sdkOpenCameraAction")
            )
            takePhoto()
        }
        // The back screen hides the arrow so that the user cannot leave after the front has been
        // uploaded.
        requireView().findViewById<ImageView>(R.id.arrowBack).visibility = View.GONE
    }

    private fun takePhoto() {
        // The host decides the camera. The Acuant result comes back through onActivityResult, and
        // the in-app one through takePictureLauncher.
        if (idVerificationFlow.shouldUseAcuant) {
            val intent = Intent(requireContext(), AcuantCameraActivity::class.java)
            // Auto-capture is off, so the user triggers the shot manually.
            intent.putExtra(
                Constants.ACUANT_EXTRA_CAMERA_OPTIONS,
                AcuantCameraOptions.DocumentCameraOptionsBuilder()
                    .setAllowBox(true)
                    .setAutoCapture(false)
                    .build() as Serializable
            )
            startActivityForResult(intent, 1)
        } else {
            takePictureLauncher.launch(TakeIdPictureActivity.TakePictureMode.DOCUMENT)
        }
    }

    /**
     * Maps an evaluation result to the accepted or failed screen, and updates isBlurry and
     * hasGlare on the way.
     */
    private fun validateImage(prepResult: ImageEvaluationResult, isFrontImage: Boolean) {
        when (prepResult) {
            is ImageEvaluationError -> {
                iceAllatroLogger.error("Image processing failed", prepResult.error)
                failedImage(preview = null)
            }
            is AcuantImageEvaluationSuccess -> {
                // A sharpness score below 50 marks the image as blurry. For example, sharpness 42
                // leads to failedImage, which still shows the captured image as preview.
                isBlurry = prepResult.data.sharpness < SHARPNESS_THRESHOLD
                // A glare score below 50 sets hasGlare. For example, sharpness 80 with glare 60
                // sets both flags false and the image is accepted.
                hasGlare = prepResult.data.glare < GLARE_THRESHOLD
                if (isBlurry || hasGlare) {
                    failedImage(prepResult.data.image)
                } else {
                    successfulImage(prepResult.data.image, isFrontImage)
                }
            }
            is RawImageEvaluationSuccess -> {
                // Raw in-app images carry no quality scores, so both flags are cleared and the
                // image is always accepted.
                isBlurry = false
                hasGlare = false
                successfulImage(prepResult.data, isFrontImage)
            }
            else -> failedImage(preview = null)
        }
    }

    /**
     * Switches to the review state: it hides the error layout and shows retake and continue
     * actions. Continue passes isFrontImage through to confirm.
     */
    private fun successfulImage(preview: Bitmap?, isFrontImage: Boolean) {
        showResult()

        // These lookups use safe calls, so a missing view is skipped instead of throwing.
        requireView().findViewById<LinearLayout>(R.id.buttons)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.layoutFailedPhoto)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.actionBarCapturedImage)?.visibility = View.VISIBLE

        // Retake here goes straight to the camera without resetting any state; the next evaluation
        // result replaces the current image.
        requireView().findViewById<TextViewPlus>(R.id.button)?.run {
            text = getText("documentRetakeButton")
            setOnClickListener { takePhoto() }
        }

        requireView().findViewById<TextViewPlus>(R.id.confirmButton)?.run {
            text = getText("documentContinueButton")
            visibility = View.VISIBLE
            setOnClickListener { confirm(isFrontImage) }
        }

        setImagePreview(preview)
    }

    /**
     * Shows the retake screen. The preview is null when there is no usable image, which clears the
     * confirmation image.
     */
    private fun failedImage(preview: Bitmap?) {
        showResult()

        requireView().findViewById<LinearLayout>(R.id.actionBarCapturedImage).visibility = View.GONE
        // Hides the original shutter button, so retakeButton becomes the only way to capture
        // again.
        requireView().findViewById<TextViewPlus>(R.id.shutterButton).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.buttons)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutFailedPhoto).visibility = View.VISIBLE

        requireView().findViewById<TextViewPlus>(R.id.retakePhotoTitle).text = getText("documentFailedTitle")
        requireView().findViewById<TextViewPlus>(R.id.retakePhotoDescription).text =
            getText("documentFailedDescription")

        requireView().findViewById<TextViewPlus>(R.id.retakeButton).run {
            text = getText("documentFailedRetakeButton")
            visibility = View.VISIBLE
            // Resets the fragment's isRetrying before reopening the camera.
            setOnClickListener {
                isRetrying = false
                takePhoto()
            }
        }

        setImagePreview(preview)
    }

    /**
     * Shared first step of both result screens: it swaps the background and hides the description
     * and back arrow.
     */
    private fun showResult() {
        requireView().findViewById<ImageView>(R.id.backgroundImg).setImageResource(
            R.drawable.id_verification_photo_confirmation_bg
        )
        requireView().findViewById<LinearLayout>(R.id.layoutDescription).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.arrowBack).visibility = View.GONE
    }

    /**
     * Reads the last evaluated image again from the view model instead of taking it as a
     * parameter, so it uses whatever result is current.
     */
    private fun confirm(isFrontImage: Boolean) {
        // Only the two success types give a bitmap, so an ImageEvaluationError or a missing value
        // ends in the classification error below.
        val resultImage = viewModelDocumentPhoto.image.value.let {
            when (it) {
                is AcuantImageEvaluationSuccess -> it.data.image
                is RawImageEvaluationSuccess -> it.data
                else -> null
            }
        }

        if (resultImage == null) {
            idVerificationFlow.showProgress(visibility = false)
            error(
                getText("documentClassificationError"),
                getText("documentClassificationErrorDescription")
            )
        } else if (!isFrontImage) {
            uploadBackImageAcuant(resultImage)
        } else {
            processFrontImage(resultImage)
        }
    }

    @OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
    private fun processFrontImage(capturedFrontImage: Bitmap) {
        // The overlay stays visible until FrontImageStoredCollector or the later upload callbacks
        // hide it.
        idVerificationFlow.showProgress(visibility = true, getText("sdkClassifyImageAction"))

        // launchWhenCreated suspends the block while the lifecycle is below CREATED, and take(1)
        // collects only the first emission, then cancels the flow.
        lifecycleScope.launchWhenCreated {
            viewModel
                .storeCapturedDocument(capturedFrontImage)
                .take(1)
                .collect(FrontImageStoredCollector(this@IdVerificationDocumentPhotoFragment, capturedFrontImage))
        }
    }

    /**
     * Uploads the front image. On success it sets frontCaptured and either emits the back-side
     * event or fetches results right away. Internal, so FrontImageStoredCollector can call it.
     */
    internal fun uploadFrontImageAcuant(instanceID: String?, data: IdData?, options: IdOptions?) {
        idVerificationFlow.showProgress(visibility = true, getText("sdkUploadImageAction"))
        AcuantDocumentProcessor.uploadImage(
            instanceID,
            data,
            options,
            object : UploadImageListener {
                override fun imageUploaded(error: Error?, classification: Classification?) {
                    if (error == null) {
                        frontCaptured = true
                        // The back-side screen is requested through the view model, and
                        // observeEvents then opens the new fragment.
                        if (isBackSideRequired(classification)) {
                            idVerificationFlow.showProgress(visibility = false)
                            viewModelDocumentPhoto.takeDocumentBackSidePhoto()
                        } else {
                            getProcessingResultsAcuant()
                        }
                    } else {
                        idVerificationFlow.showProgress(visibility = false)
                        // Only this code gets the classification dialog with
                        // ClassificationErrorCallback; every other error shows the SDK's
                        // description with the default dismiss callback.
                        if (error.errorCode == -20) { // document not supported
                            error(
                                getText("documentClassificationError"),
                                getText("documentClassificationErrorDescription"),
                                ClassificationErrorCallback(this@IdVerificationDocumentPhotoFragment)
                            )
                        } else {
                            error(getText("documentError"), error.errorDescription)
                        }
                    }
                }
            }
        )
    }

    /**
     * Builds back-side options and data by hand and uploads them under documentInstanceID; success
     * goes straight to getProcessingResultsAcuant.
     */
    private fun uploadBackImageAcuant(capturedBackImage: Bitmap?) {
        idVerificationFlow.showProgress(visibility = true, getText("sdkUploadImageAction"))

        // Inside apply, the unqualified isRetrying binds to an IdOptions member with that name if
        // one exists, and to the fragment's field otherwise.
        val options = IdOptions().apply {
            cardSide = CardSide.Back
            isHealthCard = false
            isRetrying = false
        }

        val data = IdData().apply {
            image = capturedBackImage
            barcodeString = capturedBarcodeString
        }

        AcuantDocumentProcessor.uploadImage(
            documentInstanceID,
            data,
            options,
            object : UploadImageListener {
                override fun imageUploaded(error: Error?, classification: Classification?) {
                    // Unlike the front listener, errors here are dropped silently if the fragment
                    // is no longer added.
                    if (error == null) {
                        getProcessingResultsAcuant()
                    } else if (isAdded) {
                        idVerificationFlow.showProgress(visibility = false)
                        error(getText("documentError"), getText("documentErrorDescription"))
                    }
                }
            }
        )
    }

    /**
     * Fetches the result for documentInstanceID, stores it in the shared view model and moves on
     * to the result fragment. All work is skipped if the fragment is detached.
     */
    private fun getProcessingResultsAcuant() {
        AcuantDocumentProcessor.getData(
            documentInstanceID,
            false,
            object : GetDataListener {
                override fun processingResultReceived(result: ProcessingResult?) {
                    if (isAdded) {
                        if (result != null && result.error == null) {
                            // Only an IDResult with field references counts as success, so any
                            // other result type takes the generic error branch.
                            if (result is IDResult &&
                                result.fields != null &&
                                result.fields.dataFieldReferences != null
                            ) {
                                // Picks the value of the first field whose key is "Photo" and
                                // whose type is "uri", or null if none matches.
                                val documentUrl = result.fields.dataFieldReferences
                                    .filter { field ->
                                        field.key == DOCUMENT_CROPPED_IMAGE_KEY &&
                                        field.type == DOCUMENT_CROPPED_IMAGE_TYPE
                                    }
                                    .map { field -> field.value }
                                    .firstOrNull()

                                idVerificationFlow.showProgress(visibility = false)

                                // Written before navigation so that
                                // IdVerificationProgressOrResultFragment can read it from the
                                // activity-scoped view model.
                                viewModel.apply {
                                    idProcessingResult = result
                                    isFromDocument = true
                                }

                                requireView().findViewById<LinearLayout>(R.id.actionBarCapturedImage).visibility = View.GONE
                                requireView().findViewById<LinearLayout>(R.id.buttons).visibility = View.GONE

                                val fragment = IdVerificationProgressOrResultFragment()
                                showFragment(fragment)
                            } else {
                                idVerificationFlow.showProgress(visibility = false)
                                error(getText("documentError"), getText("documentErrorDescription"))
                            }
                        } else {
                            idVerificationFlow.showProgress(visibility = false)
                            // A null result and a result with an error share this branch, and the
                            // fallback text covers a missing description.
                            error(
                                getText("documentError"),
                                result?.error?.errorDescription ?: "Could not get connect image data"
                            )
                        }
                    }
                }
            })
    }

    /**
     * Returns true if any supported image entry has Light 0 and Side 1. A null type, a null list
     * or an empty list returns false, which sends the front upload straight to results.
     */
    private fun isBackSideRequired(classification: Classification?): Boolean {
        var isFrontCaptured = false
        if (classification?.type == null || classification.type.supportedImages == null) return isFrontCaptured
        else {
            for (image in classification.type.supportedImages) {
                // The map lookups return null for missing keys, so such entries never match.
                if (image["Light"] == 0 && image["Side"] == 1) {
                    isFrontCaptured = true
                }
            }
        }

        return isFrontCaptured
    }

    /**
     * Scales the bitmap to fit and makes it visible; a null bitmap clears the image.
     */
    private fun setImagePreview(bitmap: Bitmap?) {
        requireView().findViewById<ImageView>(R.id.confirmationImage).scaleType = ImageView.ScaleType.FIT_CENTER
        requireView().findViewById<ImageView>(R.id.confirmationImage).setImageBitmap(bitmap)
        requireView().findViewById<ImageView>(R.id.confirmationImage).visibility = View.VISIBLE
    }

    /**
     * Shows the error fragment inside idVerificationFragment through the child fragment manager.
     * The callback defaults to ErrorDismissCallback, and the call does nothing when the fragment
     * is detached.
     */
    private fun error(
        title: String,
        message: String,
        callback: () -> Unit = ErrorDismissCallback
    ) {
        if (isAdded) {
            showError(
                childFragmentManager,
                R.id.idVerificationFragment,
                ERROR_FRAGMENT_TAG,
                title,
                message,
                ErrorDialogCallback(
                    callback,
                    this
                )
            )
        }
    }

    /**
     * Replaces the child container and adds the change to the back stack. Internal, so callbacks
     * outside this class can navigate.
     */
    internal fun showFragment(fragment: Fragment) {
        if (isAdded) {
            // commitAllowingStateLoss lets SDK callbacks that arrive after onSaveInstanceState
            // still navigate instead of throwing.
            childFragmentManager.beginTransaction()
                .replace(R.id.idVerificationFragment, fragment, DOCUMENT_FRAGMENT_TAG)
                .addToBackStack(BACKSTACK_NAME)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commitAllowingStateLoss()
        }
    }

    /**
     * Returns empty text when detached, because requireContext would throw IllegalStateException
     * in late callbacks.
     */
    private fun getText(key: String): String {
        return if (isAdded) getIceDescription(requireContext(), key) else ""
    }

    interface IdVerificationDocumentFragmentListener {
        fun successDocumentPhoto()
        fun scanningInProgressDocumentPhoto()
        fun failDocumentPhoto()
    }

    companion object {
        private const val DOCUMENT_FRAGMENT_TAG = "DOCUMENT_FRAGMENT_TAG"
        private const val BACKSTACK_NAME = "DOCUMENT_PHOTO"
        private const val DOCUMENT_CROPPED_IMAGE_TYPE = "uri"
        private const val DOCUMENT_CROPPED_IMAGE_KEY = "Photo"
        private const val ERROR_FRAGMENT_TAG = "ERROR_FRAGMENT_TAG"
        /**
         * validateImage compares both Acuant scores against 50 with a strict less-than.
         */
        private const val SHARPNESS_THRESHOLD = 50
        private const val GLARE_THRESHOLD = 50
    }
}
