/*
 * Runs the selfie step of ID verification. Once the view exists it checks the camera permission,
 * asking for it if needed, then fills in the texts and wires up the shutter and back buttons. The
 * shutter shows the host's progress indicator and opens one of two capture screens:
 * FaceCaptureActivity through legacy startActivityForResult with request code 7, or
 * TakeIdPictureActivity through its result contract. Both result paths hide the progress indicator
 * and store the photo path in the activity-scoped view model. On the first emission they hide the
 * shutter and show IdVerificationProgressOrResultFragment in the child container. Failures show an
 * error fragment whose action calls takePhoto again.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.acuant.acuantfacecapture.FaceCaptureActivity
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.global.utility.IceAllatroLogger
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlow
import com.tornelia.icedroidplus.core.mobilekey.idverification.TakeIdPictureActivity
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.showError
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.take

class IdVerificationSelfPhotoFragment :
    Fragment(R.layout.fragment_id_verification_self_photo) {

    /**
     * Assigned in onAttach by casting the host context, so the host activity must implement
     * IdVerificationFlow or attaching throws ClassCastException.
     */
    private lateinit var idVerificationFlow: IdVerificationFlow

    private val iceAllatroLogger = IceAllatroLogger()

    /**
     * Scoped to the activity, so other fragments of the same activity share this instance. It is
     * lazy so that requireActivity runs only on first use, after the fragment is attached.
     */
    private val viewModel: IdVerificationStepsViewModel by lazy {
        ViewModelProvider(requireActivity())[IdVerificationStepsViewModel::class.java]
    }

    /**
     * Registered while the fragment is being constructed, which the Activity Result API requires
     * before the fragment reaches the created state.
     */
    private val requestPermissionCallback = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            initialize()
        } else {
            iceAllatroLogger.error("Camera permission is denied")
            // A denial removes this screen from the back stack right away instead of leaving a
            // screen with no camera.
            parentFragmentManager.popBackStackImmediate()
        }
    }

    /**
     * Result handler for the non-FaceCaptureActivity capture path. The progress indicator is
     * turned off first, whatever the outcome.
     */
    private val takePictureLauncher = registerForActivityResult(TakeIdPictureActivity.TakePictureContract()) { result ->
        idVerificationFlow.showProgress(false)
        when (result) {
            is TakeIdPictureActivity.TakePictureResult.Success -> {
                // take(1) ends the collection after the first value, so a later emission of the
                // stored-selfie flow cannot replace the child fragment a second time.
                lifecycleScope.launchWhenCreated {
                    viewModel.storeCapturedSelfie(result.path)
                        .take(1)
                        .collect {
                            viewModel.isFromDocument = false
                            requireView().findViewById<TextViewPlus>(R.id.selfieShutterButton).isGone =
                                true
                            showFragment(IdVerificationProgressOrResultFragment())
                        }
                }
            }
            is TakeIdPictureActivity.TakePictureResult.Failure -> {
                // This calls the class's private error(title), which shows an error fragment. A
                // member function takes precedence over Kotlin's standard error(), so nothing is
                // thrown.
                error(getIceDescription(requireContext(), "selfImageError"))
            }
            else -> error(getIceDescription(requireContext(), "selfImageCanceledError"))
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast fails here, at attach time, if the activity does not implement
        // IdVerificationFlow.
        idVerificationFlow = context as IdVerificationFlow
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Check if the camera permission is granted
        if (ActivityCompat.checkSelfPermission(
                requireContext(), Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            initialize()
        } else {
            // When access is granted, the launcher callback calls initialize; nothing is wired
            // until then.
            requestPermissionCallback.launch(Manifest.permission.CAMERA)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        idVerificationFlow.showProgress(false)
        // The code 7 matches the request code passed in takePhoto, so only results from
        // FaceCaptureActivity are handled here.
        if (requestCode == 7) {
            when (resultCode) {
                // Result code 2 takes the success path and reads the path from the "outputUrl"
                // extra. If data is null, null is passed to storeCapturedSelfie.
                2 -> lifecycleScope.launchWhenCreated {
                    viewModel.storeCapturedSelfie(data?.getStringExtra("outputUrl")).take(1)
                        .collect {
                            viewModel.isFromDocument = false
                            requireView().findViewById<TextViewPlus>(R.id.selfieShutterButton).isGone =
                                true
                            showFragment(IdVerificationProgressOrResultFragment())
                        }
                }
                // Result code 4 gets the cancellation title; any other code gets the generic
                // selfie error title.
                4 -> error(getIceDescription(requireContext(), "selfImageCanceledError"))
                else -> error(getIceDescription(requireContext(), "selfImageError"))
            }
        }
    }

    /**
     * Called only after permission is granted, and always after onViewCreated, so requireView is
     * valid here.
     */
    private fun initialize() {
        with(requireView()) {
            findViewById<TextViewPlus>(R.id.idvTakePhotoTitle).text =
                getIceDescription(requireContext(), "selfImageTitle")
            findViewById<TextViewPlus>(R.id.idvTakePhotoDescription).text =
                getIceDescription(requireContext(), "selfImageDescription")
            findViewById<TextViewPlus>(R.id.selfieShutterButton).apply {
                text = getIceDescription(requireContext(), "selfImageShutterButton")
                setOnClickListener {
                    idVerificationFlow.showProgress(
                        true,
                        getIceDescription(requireContext(), "sdkOpenCameraAction")
                    )
                    takePhoto()
                }
            }
            findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
                // The back arrow closes the whole host activity, not just this fragment.
                requireActivity().finish()
            }
        }
    }

    private fun takePhoto() {
        // The host chooses the capture path. Only the FaceCaptureActivity branch returns through
        // onActivityResult.
        if (idVerificationFlow.shouldUseAcuant) {
            startActivityForResult(
                Intent(requireContext(), FaceCaptureActivity::class.java), 7
            )
        } else {
            takePictureLauncher.launch(TakeIdPictureActivity.TakePictureMode.SELFIE)
        }
    }

    private fun error(title: String) {
        // The error fragment goes into the same child container that showFragment uses, and its
        // action retries capture through takePhoto.
        showError(
            fragmentManager = childFragmentManager,
            fragmentLayout = R.id.idVerificationFragment,
            tag = ERROR_FRAGMENT_TAG,
            title = title,
            message = getIceDescription(requireContext(), "selfImageErrorMessage"),
            callback = ::takePhoto
        )
    }

    private fun showFragment(fragment: Fragment) {
        childFragmentManager.beginTransaction().apply {
            replace(R.id.idVerificationFragment, fragment, SELF_FRAGMENT_TAG)
            addToBackStack(BACKSTACK_NAME)
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // commitAllowingStateLoss lets the swap run even if the result arrives after state is
            // saved. The transaction may then be lost if the fragment is recreated.
            commitAllowingStateLoss()
        }
    }

    interface IdVerificationSelfieFragmentListener {
        fun successSelfPhoto()
        fun failSelfPhoto()
        fun scanningInProgressSelfPhoto()
    }

    companion object {
        /**
         * Name of the back stack entry added by showFragment.
         */
        private const val BACKSTACK_NAME = "SELF_PHOTO"
        private const val SELF_FRAGMENT_TAG = "SELF_FRAGMENT_TAG"
        private const val ERROR_FRAGMENT_TAG = "ERROR_FRAGMENT_TAG"
    }
}
