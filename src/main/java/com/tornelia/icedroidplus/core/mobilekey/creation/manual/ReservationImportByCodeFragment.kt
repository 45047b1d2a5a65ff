/*
 * Runs the screen where a guest imports a reservation by typing a confirmation code and a last
 * name, and reports the outcome to the hosting activity. onAttach stores the host as the listener,
 * onCreate subscribes to the view model's state events, and onCreateView inflates the inputs
 * hidden. onViewCreated wires the inputs, shows the progress state and asks the view model to
 * pre-fill the fields. Each state event then shows the inputs, shows progress, fills the fields or
 * calls the listener. Typing sends both fields to the view model and revalidates them, and a valid
 * submit hands them to tryToImportReservation.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.hideKeyboard
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher
import com.allatro.android.logger.Logger

class ReservationImportByCodeFragment : Fragment() {

    companion object {
        const val TAG = "ReservationImportByCodeFragment"
    }

    /**
     * Assigned in onCreate from the application glue.
     */
    private lateinit var logger: Logger
    /**
     * Lazy, so the context is read on first use; the first use is in onViewCreated, after the
     * fragment is attached.
     */
    private val theme: IceThemeUtils by lazy { IceThemeUtils(context) }
    /**
     * Set in onAttach, which runs before onCreate registers the observer that calls it.
     */
    private lateinit var listener: ReservationImportControllerFragmentListener

    /**
     * Built on first access through a saved-state factory, so the view model gets a
     * SavedStateHandle seeded from the fragment arguments. ViewModelProvider keys it to this
     * fragment, so create runs only when no instance is stored yet.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : AbstractSavedStateViewModelFactory(this, arguments) {
            // Ignores modelClass and always builds ReservationImportByCodeViewModel, so the cast
            // holds only because get asks for that same class.
            override fun <T : ViewModel> create(
                key: String,
                modelClass: Class<T>,
                handle: SavedStateHandle
            ): T {
                return ReservationImportByCodeViewModel(
                    requireActivity().application,
                    handle,
                    IceApp.get(requireActivity().application).iceAllatroGlue.mobileKeyStatePersister,
                    IceApp.get(requireActivity().application).iceAllatroGlue.logger
                ) as T
            }
        }).get(ReservationImportByCodeViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger = IceApp.get(requireContext()).iceAllatroGlue.logger

        // Observes with the fragment as lifecycle owner. Each event is unwrapped with
        // getContentIfNotHandled, and a null result is skipped.
        viewModel.reservationImportState.observe(this, Observer { stateEvent ->
            stateEvent?.let { event ->
                event.getContentIfNotHandled()?.let { state ->
                    if (state == ReservationImportByCodeViewModel.ReservationImportScreenState.ThereIsUpcomingReservation) {
                        showInputs()
                        listener.foundUpcomingReservation()
                    } else if (state is ReservationImportByCodeViewModel.ReservationImportScreenState.ThereIsActiveReservation) {
                        showInputs()
                        listener.foundActiveReservation(state.reservationId)
                    } else if (state is ReservationImportByCodeViewModel.ReservationImportScreenState.UserInfoLoadedForPreFill) {
                        showInputs()
                        state.confirmationNumber?.let {
                            view?.findViewById<EditTextPlus>(R.id.confirmationCodeEditText)?.setText(it)
                        }
                        view?.findViewById<EditTextPlus>(R.id.lastNameEditText)?.setText(state.lastName)
                    } else if (state == ReservationImportByCodeViewModel.ReservationImportScreenState.ReservationImportInProgress) {
                        showInputs()
                        showProgress()
                    } else if (state is ReservationImportByCodeViewModel.ReservationImportScreenState.ReservationImportUnsuccessful) {
                        showInputs()
                        listener.reservationImportFailed(state.error)
                    } else if (state is ReservationImportByCodeViewModel.ReservationImportScreenState.Error) {
                        listener.reservationImportFailed(state.error)
                    }
                }
            }
        })
    }

    /**
     * requireView throws if no view exists, so this must only run while the fragment has a view.
     * The button is enabled here whatever the fields contain.
     */
    private fun showInputs() {
        requireView().findViewById<ViewGroup>(R.id.manualImportInputs).visibility = View.VISIBLE
        view?.findViewById<ProgressBar>(R.id.importReservationProgressBar)?.visibility = View.GONE
        view?.findViewById<ActiveButtonPlus>(R.id.importReservationBtn)?.visibility = View.VISIBLE
        view?.findViewById<ActiveButtonPlus>(R.id.importReservationBtn)?.isEnabled = true
        view?.findViewById<EditTextPlus>(R.id.lastNameEditText)?.isEnabled = true
        view?.findViewById<EditTextPlus>(R.id.confirmationCodeEditText)?.isEnabled = true
    }

    /**
     * Hides the button rather than disabling it and leaves the input group's visibility unchanged.
     */
    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.importReservationProgressBar)?.visibility = View.VISIBLE
        view?.findViewById<ActiveButtonPlus>(R.id.importReservationBtn)?.visibility = View.GONE
        view?.findViewById<EditTextPlus>(R.id.lastNameEditText)?.isEnabled = false
        view?.findViewById<EditTextPlus>(R.id.confirmationCodeEditText)?.isEnabled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reservation_import, container, false)

        view.findViewById<ViewStub>(R.id.manualImportInputs).apply {
            // the inflated inputs stay hidden until the first state arrives
            setOnInflateListener { _, inflated ->
                inflated.visibility = View.GONE
            }
            // The layout must be set before inflate(), and the inflate listener set above runs
            // during this call.
            layoutResource = R.layout.fragment_reservation_import_code
            inflate()
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Reports the screen to the event handler on every resume, but only while an activity is
        // attached.
        activity?.let {
            MobileKeyEventHandler.getInstance().onReservationManualImportByCodeScreen(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setIceDescriptions()

        // Clicking hides the keyboard and then submits.
        view.findViewById<ActiveButtonPlus>(R.id.importReservationBtn).apply {
            setOnClickListener {
                hideKeyboard(view)
                importReservation()
            }
            background = theme.rectRoundCornerActiveColor(context)
            // we will disable the submit button until inputs are valid
            isEnabled = false
        }

        // Submits only when a key event is present and the action is GO or the key is Enter.
        // Returning false leaves the action unconsumed.
        view.findViewById<EditTextPlus>(R.id.lastNameEditText).setOnEditorActionListener { _, actionId, event ->
            if (event != null && (actionId == EditorInfo.IME_ACTION_GO || event.keyCode == KeyEvent.KEYCODE_ENTER)) {
                importReservation()
            }
            false
        }

        // Both watchers push the current pair to the view model and then revalidate without
        // animation.
        view.findViewById<EditTextPlus>(R.id.lastNameEditText).addTextChangedListener(object : SimpleTextWatcher(){
            override fun afterTextChanged(s: Editable?) {
                onFieldsUpdated()
                validateInputs()
            }
        })

        view.findViewById<EditTextPlus>(R.id.confirmationCodeEditText).addTextChangedListener(object : SimpleTextWatcher(){
            override fun afterTextChanged(s: Editable?) {
                onFieldsUpdated()
                validateInputs()
            }
        })

        view.findViewById<ImageView>(R.id.importIcon).setImageDrawable(theme.iconInfoScreen(context, R.drawable.ic_calendar_import))

        // Locks the form until the first state event calls showInputs.
        showProgress()

        viewModel.tryToPreFillFields()
    }

    private fun onFieldsUpdated() {
        val confirmationNumber = view?.findViewById<EditTextPlus>(R.id.confirmationCodeEditText)?.text.toString()
        val lastName = view?.findViewById<EditTextPlus>(R.id.lastNameEditText)?.text.toString()

        viewModel.onFieldsUpdated(confirmationNumber, lastName)
    }

    /**
     * Each field is checked with a not-blank rule, and both checks run before the results are
     * combined, so each field gets its own result. For example, a code of "  " and a last name of
     * "Smith" give false. Only a submit passes animate = true, and view!! throws when no view
     * exists.
     */
    private fun validateInputs(animate: Boolean = false) : Boolean {
        val isCodeValid = view!!.findViewById<EditText>(R.id.confirmationCodeEditText).validateInput(
            theme,
            animate,
            { it.isNotBlank() })

        val isLastNameValid = view!!.findViewById<EditText>(R.id.lastNameEditText).validateInput(
            theme,
            animate,
            { it.isNotBlank() })

        return isCodeValid && isLastNameValid
    }

    private fun setIceDescriptions() {
        // Each text comes from getIceDescription by key. This runs from onViewCreated, where view
        // already refers to the new layout.
        view?.findViewById<TextViewPlus>(R.id.manualImportTitle)?.text = context.getIceDescription("reservationManualImportHeaderTitle")
        view?.findViewById<TextViewPlus>(R.id.manualImportSubtitle)?.text = context.getIceDescription("reservationManualImportHelp")
        view?.findViewById<TextViewPlus>(R.id.confirmationNumberLabel)?.text = context.getIceDescription("reservationManualImportInviteCodeLabel")
        view?.findViewById<EditTextPlus>(R.id.confirmationCodeEditText)?.hint = context.getIceDescription("reservationManualImportInviteCodeHint")
        view?.findViewById<TextViewPlus>(R.id.lastNameLabel)?.text = context.getIceDescription("reservationManualImportLastNameLabel")
        view?.findViewById<EditTextPlus>(R.id.lastNameEditText)?.hint = context.getIceDescription("reservationManualImportLastNameHint")
        view?.findViewById<ActiveButtonPlus>(R.id.importReservationBtn)?.text = context.getIceDescription("reservationManualImportSubmitButtonLabel")
    }

    /**
     * Invalid input stops here, with no import event and no view model call. Otherwise the event
     * is logged, and the fields are read again so the values sent match what is on screen.
     */
    private fun importReservation() {
        if (validateInputs(true)) {
            MobileKeyEventHandler.getInstance().onImportReservation()

            val confirmationNumber = view?.findViewById<EditTextPlus>(R.id.confirmationCodeEditText)?.text.toString()
            val lastName = view?.findViewById<EditTextPlus>(R.id.lastNameEditText)?.text.toString()

            viewModel.tryToImportReservation(confirmationNumber, lastName)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement ReservationImportControllerFragmentListener; otherwise attaching
        // fails with a RuntimeException.
        if (context !is ReservationImportControllerFragmentListener) {
            throw RuntimeException("$context must implement ReservationImportControllerFragmentListener")
        } else {
            listener = context
        }
    }
}
