/*
 * Runs a two-step identity check screen: a document photo first, then a self photo. The start
 * button asks the activity-scoped view model for a document photo, and the view model's events
 * open the matching photo fragment on top of this one. That photo fragment's outcome reaches the
 * view model through the listener callbacks here. State changes then either mark a step done and
 * turn the start button into a continue button, or retry the step on failure. The host activity
 * must implement both IdVerificationFlow and IdVerificationStepsFragmentListener.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlow
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.idverification.viewmodel.IdVerificationStepsViewModel

class IdVerificationStepsFragment : Fragment(R.layout.fragment_id_verification_steps),
    IdVerificationDocumentPhotoFragment.IdVerificationDocumentFragmentListener,
    IdVerificationSelfPhotoFragment.IdVerificationSelfieFragmentListener {

    /**
     * Scoped to the activity, so the instance outlives this fragment's view, and later gets return
     * the existing one without calling the factory again. The factory reads idVerificationFlow, so
     * the first access must come after onAttach has run.
     */
    private val viewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            object : ViewModelProvider.Factory {
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    @Suppress("UNCHECKED_CAST")
                    return IdVerificationStepsViewModel(
                        idVerificationFlow.reservationId,
                        IceApp.get(requireContext()).iceAllatroGlue.mobileKeyStatePersister,
                        requireActivity().application
                    ) as T
                }
            }
        ).get(IdVerificationStepsViewModel::class.java)
    }
    private lateinit var listener: IdVerificationStepsFragmentListener
    /**
     * Time from elapsedRealtime of the last accepted start-button tap, where 0 means no tap yet;
     * ignored taps do not update it.
     */
    private var lastClickTime: Long = 0

    interface IdVerificationStepsFragmentListener {
        fun finishIdValidationButtonClicked()
    }

    companion object {
        /**
         * The same string serves as both the fragment tag and the back stack entry name for the
         * document and self photo fragments alike.
         */
        const val ID_VERIFICATION_PHOTO_FRAGMENT_TAG = "ID_VERIFICATION_FRAGMENT_TAG"
    }

    lateinit var idVerificationFlow: IdVerificationFlow

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host lacks IdVerificationFlow, before the
        // listener check below is reached.
        idVerificationFlow = context as IdVerificationFlow
        if (context is IdVerificationStepsFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement IdVerificationStepsFragmentListener")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialize()
        observeStates()
        observeEvents()
    }

    /**
     * The six callbacks below only forward the photo fragments' results to the view model; the
     * screen reacts later through observeStates.
     */
    override fun successDocumentPhoto() {
        viewModel.documentPhotoSuccess()
    }

    override fun failDocumentPhoto() {
        viewModel.documentPhotoFail()
    }

    override fun scanningInProgressDocumentPhoto() {
        viewModel.scanningDocumentInProgress()
    }

    override fun successSelfPhoto() {
        viewModel.selfPhotoSuccess()
    }

    override fun failSelfPhoto() {
        viewModel.selfPhotoFail()
    }

    override fun scanningInProgressSelfPhoto() {
        viewModel.scanningSelfInProgress()
    }

    private fun initialize() {
        requireView().findViewById<TextViewPlus>(R.id.idvTitle).text = getIceDescription(requireContext(), "stepsTitle")
        requireView().findViewById<TextViewPlus>(R.id.idvDescription).text = getIceDescription(requireContext(), "stepsDescription")
        requireView().findViewById<TextViewPlus>(R.id.requisiteOneTitle).text = getIceDescription(requireContext(), "stepsRequisiteOneTitle")
        requireView().findViewById<TextViewPlus>(R.id.requisiteOneSubtitle).text = getIceDescription(requireContext(), "stepsRequisiteOneSubtitle")
        requireView().findViewById<TextViewPlus>(R.id.requisiteTwoTitle).text = getIceDescription(requireContext(), "stepsRequisiteTwoTitle")
        requireView().findViewById<TextViewPlus>(R.id.requisiteTwoSubtitle).text = getIceDescription(requireContext(), "stepsRequisiteTwoSubtitle")
        requireView().findViewById<ImageView>(R.id.arrowBack).setOnClickListener {
            requireActivity().finish()
        }
        requireView().findViewById<TextViewPlus>(R.id.startButton).apply {
            text = getIceDescription(requireContext(), "stepsStartButton")
            setOnClickListener {
                // Ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                     return@setOnClickListener
                }
                // Example: taps at 10000 and 10600 ms give a gap of 600, so the second is ignored;
                // a tap at 11100 gives 1100 and is accepted.
                lastClickTime = SystemClock.elapsedRealtime()
                viewModel.takeDocumentPhoto()
            }
        }
    }

    private fun observeStates() {
        // Observed with viewLifecycleOwner because every branch touches views, which must exist
        // while the observer is active.
        viewModel.state.observe(viewLifecycleOwner) {
            when (it) {
                IdVerificationStepsViewModel.IdVerificationStepsState.SCANNING_DOCUMENT_PHOTO_SUCCESS -> {
                    // After this, success replaces the start button's debounced listener with one
                    // that requests the self photo.
                    success(requireView().findViewById(R.id.loaderStep1),
                        requireView().findViewById(R.id.resultStep1),
                        getIceDescription(requireContext(), "stepsRequisiteOneContinueButton")) {
                        viewModel.takeSelfPhoto()
                    }
                }
                IdVerificationStepsViewModel.IdVerificationStepsState.SCANNING_DOCUMENT_PHOTO_FAIL -> {
                    // A failed scan requests another document photo at once, with no user tap.
                    viewModel.takeDocumentPhoto()
                }
                IdVerificationStepsViewModel.IdVerificationStepsState.SCANNING_SELF_PHOTO_SUCCESS -> {
                    // The state keeps only its latest value, so a recreated view would never see
                    // the document success; this restores step 1's marks.
                    updatePreviousSteps()
                    success(requireView().findViewById(R.id.loaderStep2),
                        requireView().findViewById(R.id.resultStep2),
                        getIceDescription(requireContext(), "stepsRequisiteTwoContinueButton")) {
                        listener.finishIdValidationButtonClicked()
                    }
                }
                IdVerificationStepsViewModel.IdVerificationStepsState.SCANNING_SELF_PHOTO_FAIL -> {
                    viewModel.takeSelfPhoto()
                }
                else -> Unit
            }
        }
    }

    private fun observeEvents() {
        // A wrapper whose content was already taken yields null and opens nothing, so a
        // redelivered event does not stack a second photo fragment.
        viewModel.event.observe(this, Observer {
            it?.contentIfNotHandled?.let { idVerificationActivityEvent ->
                when (idVerificationActivityEvent) {
                    IdVerificationStepsViewModel.IdVerificationActivityEvent.DocumentPhotoScreen -> {
                        showFragment(IdVerificationDocumentPhotoFragment())
                    }
                    IdVerificationStepsViewModel.IdVerificationActivityEvent.SelfPhotoScreen -> {
                        showFragment(IdVerificationSelfPhotoFragment())
                    }
                }
            }
        })
    }

    /**
     * Hides the step's loader, shows the success icon, and reuses the start button with new text;
     * the new click listener replaces the previous one and has no tap debounce.
     */
    private fun success(progressBar: ProgressBar, resultImage: ImageView, buttonText: String, successCallback: () -> Unit) {
        progressBar.visibility = View.INVISIBLE
        resultImage.setBackgroundResource(R.drawable.ic_success)
        requireView().findViewById<TextViewPlus>(R.id.startButton).apply {
            visibility = View.VISIBLE
            text = buttonText
            setOnClickListener { successCallback.invoke() }
        }
    }

    /**
     * Applies the same step 1 marks that success sets after a document photo.
     */
    private fun updatePreviousSteps() {
        requireView().findViewById<View>(R.id.loaderStep1).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.resultStep1).setBackgroundResource(R.drawable.ic_success)
    }

    /**
     * Uses add rather than replace, so this fragment stays underneath; the back stack entry lets
     * Back pop the photo fragment and return here. The container must belong to the parent
     * fragment manager's hierarchy.
     */
    private fun showFragment(fragment: Fragment) {
        parentFragmentManager.beginTransaction()
            .add(R.id.idValidationFragment, fragment,
                ID_VERIFICATION_PHOTO_FRAGMENT_TAG)
            .addToBackStack(ID_VERIFICATION_PHOTO_FRAGMENT_TAG)
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .commit()
    }
}
