/*
 * Shows the outcome of the step just captured and lets the guest leave it. On a fresh view, check
 * puts both view models into their in-progress state and starts the matching check. The result
 * view model then reports through state, which render turns into the spinner, icon, title and
 * button. It also reports through one-shot events, which are mapped to success or fail. The button
 * pops the whole photo screen off the activity's back stack and calls the document or selfie
 * listener among the remaining fragments.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlow
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationResultViewModel
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationResultViewModel.IdVerificationBackendResult
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationResultViewModel.IdVerificationResultState
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel

/**
 * The outcome of a captured document or selfie. With Acuant the server checks it (the document's last name,
 * then the selfie against the document); without, a stored capture is the step done. The button ends the
 * photo screen and tells the steps screen, which moves on or opens the camera again.
 */
class IdVerificationProgressOrResultFragment : Fragment(R.layout.fragment_id_verification_result) {

    /**
     * Scoped to the activity, so the isFromDocument flag and captured paths set by the photo
     * screens are visible here.
     */
    private val stepsViewModel: IdVerificationStepsViewModel by lazy {
        ViewModelProvider(requireActivity()).get(IdVerificationStepsViewModel::class.java)
    }

    /**
     * Scoped to this fragment, so its state survives a configuration change and is dropped with
     * the fragment. The inline factory passes the application and the app's logger.
     */
    private val resultViewModel: IdVerificationResultViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = IdVerificationResultViewModel(
                requireActivity().application,
                IceApp.get(requireContext()).iceAllatroGlue.logger
            ) as T
        }).get(IdVerificationResultViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once and captured by the observers below, so a later change to the shared flag does
        // not change how this screen renders or which listener it calls.
        val fromDocument = stepsViewModel.isFromDocument
        resultViewModel.state.observe(viewLifecycleOwner) { render(it, fromDocument) }
        resultViewModel.event.observe(viewLifecycleOwner) {
            // LiveData hands the latest event to every new observer, for example after rotation.
            // getContentIfNotHandled returns null for an event already seen, so the repeat does
            // nothing.
            when (it?.getContentIfNotHandled()) {
                // A verification reply still has to be judged: a true result counts as success,
                // and anything else counts as failure.
                IdVerificationBackendResult.VerificationResult ->
                    if (resultViewModel.result) resultViewModel.success() else resultViewModel.fail()
                IdVerificationBackendResult.VerificationError -> resultViewModel.fail()
                null -> Unit
            }
        }
        // Only on first creation. After recreation the view model already holds the state, so the
        // check is not started a second time.
        if (savedInstanceState == null) check(fromDocument)
    }

    private fun check(fromDocument: Boolean) {
        val flow = requireActivity() as IdVerificationFlow
        // The screen enters its spinner state first; the branches below then replace it with a
        // result or with the state of a running server check.
        resultViewModel.inProgress()
        if (fromDocument) stepsViewModel.scanningDocumentInProgress() else stepsViewModel.scanningSelfInProgress()
        // Null when this fragment is not inside the document photo screen or no Acuant instance
        // was created. Either way the Acuant document branch below cannot be taken.
        val documentInstanceId = (parentFragment as? IdVerificationDocumentPhotoFragment)?.documentInstanceID
        val selfiePath = stepsViewModel.capturedSelfiePath
        // Example: a document step with Acuant on but no instance id skips both Acuant branches,
        // and the third branch needs Acuant off, so it falls through to fail.
        when {
            fromDocument && flow.shouldUseAcuant && documentInstanceId != null ->
                resultViewModel.checkLastNameAcuant(flow.reservationId, documentInstanceId)
            !fromDocument && flow.shouldUseAcuant && selfiePath != null ->
                resultViewModel.matchSelfieWithDocument(flow.reservationId, selfiePath)
            // no server check: the step is done once its capture is stored
            !flow.shouldUseAcuant && (if (fromDocument) stepsViewModel.capturedDocumentPath else selfiePath) != null ->
                resultViewModel.success()
            else -> resultViewModel.fail()
        }
    }

    private fun render(state: IdVerificationResultState, fromDocument: Boolean) {
        val inProgress = state == IdVerificationResultState.RESULT_IN_PROGRESS
        val success = state == IdVerificationResultState.RESULT_SUCCESS
        // The spinner shows only in progress and the icon only on success, so a failure shows just
        // the title and the retry button.
        requireView().findViewById<ProgressBar>(R.id.resultProgress).visibility = if (inProgress) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.resultImage).apply {
            visibility = if (success) View.VISIBLE else View.GONE
            setImageResource(R.drawable.ic_success)
        }
        requireView().findViewById<TextViewPlus>(R.id.resultTitle).text = getIceDescription(
            requireContext(),
            if (inProgress) "verificationInProgress" else if (success) "verificationSuccess" else "verificationFailed"
        )
        requireView().findViewById<TextViewPlus>(R.id.resultButton).apply {
            // Hidden while in progress, so finishStep cannot run before there is an outcome. On
            // failure the button reads as retry and reports a failure.
            visibility = if (inProgress) View.GONE else View.VISIBLE
            text = getIceDescription(requireContext(), if (success) "verificationContinueButton" else "verificationRetryButton")
            // The listener is set again on every render, so it always carries the success value of
            // the latest state.
            setOnClickListener { finishStep(fromDocument, success) }
        }
    }

    /** Closes the photo screen, then tells the steps screen (which, on a failure, opens a new photo screen). */
    private fun finishStep(fromDocument: Boolean, success: Boolean) {
        val fragmentManager = requireActivity().supportFragmentManager
        // Pops immediately and inclusively up to the photo fragment's tag, so the fragments list
        // read next no longer contains the photo screen.
        fragmentManager.popBackStackImmediate(
            IdVerificationStepsFragment.ID_VERIFICATION_PHOTO_FRAGMENT_TAG,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        // Every remaining top-level fragment that implements the matching listener is called, not
        // only the first; listeners of the other step are left alone.
        fragmentManager.fragments.forEach {
            if (fromDocument && it is IdVerificationDocumentPhotoFragment.IdVerificationDocumentFragmentListener) {
                if (success) it.successDocumentPhoto() else it.failDocumentPhoto()
            } else if (!fromDocument && it is IdVerificationSelfPhotoFragment.IdVerificationSelfieFragmentListener) {
                if (success) it.successSelfPhoto() else it.failSelfPhoto()
            }
        }
    }
}
