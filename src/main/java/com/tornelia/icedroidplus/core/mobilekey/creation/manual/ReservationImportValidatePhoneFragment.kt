/*
 * Collects the phone number, last name and code channel, asks the view model to validate them, and
 * reacts to its screen states. On start it shows progress and asks the view model to pre-fill the
 * form from stored user data. Field edits are pushed back to the view model, and the submit button
 * checks both fields before validation. A success replaces this fragment with
 * ReservationImportByPhoneFragment on the back stack, and errors go to the host as snackbars.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.constants.IDNodes
import com.tornelia.icedroidplus.core.mobilekey.creation.manual.ReservationImportValidatePhoneViewModel.ReservationImportValidatePhoneScreenState
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.hideKeyboard
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx.PhoneValidationChannel
import java.io.IOException
import java.util.Locale

/**
 * The first step of the import by phone: the guest's phone number, last name and whether the code
 * comes by text message or call. Once the key server has sent the code, the code step follows.
 */
class ReservationImportValidatePhoneFragment : Fragment() {

    private lateinit var listener: ReservationImportControllerFragmentListener
    private val theme by lazy { IceThemeUtils(context) }
    /**
     * The saved-state factory gives the view model a SavedStateHandle seeded with the arguments,
     * so its state outlives process death. The factory runs only when no instance exists yet.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : AbstractSavedStateViewModelFactory(this, arguments) {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T =
                ReservationImportValidatePhoneViewModel(
                    requireActivity().application, handle, IceApp.get(requireContext()).iceAllatroGlue.logger
                ) as T
        }).get(ReservationImportValidatePhoneViewModel::class.java)
    }

    private val locale: Locale
        get() = ConfigurationCompat.getLocales(requireActivity().resources.configuration)[0] ?: Locale.US

    /**
     * Looked up through requireView on every access, so these throw if used while there is no
     * view.
     */
    private val phoneField get() = requireView().findViewById<EditTextPlus>(R.id.phoneNumberEditText)
    private val lastNameField get() = requireView().findViewById<EditTextPlus>(R.id.lastNameEditText)
    /**
     * SMS whenever the call button is not checked, including when neither button is checked.
     */
    private val channel
        get() = if (requireView().findViewById<RadioButton>(R.id.callChannelButton).isChecked) PhoneValidationChannel.CALL
        else PhoneValidationChannel.SMS

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach when the host does not implement the listener.
        listener = context as? ReservationImportControllerFragmentListener
            ?: throw RuntimeException("$context must implement ReservationImportControllerFragmentListener")
    }

    /**
     * Inflates the shared import layout and fills its ViewStub manualImportInputs with the
     * phone-specific fields. The field lookups elsewhere in this fragment depend on that
     * inflation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_reservation_import, container, false).apply {
            findViewById<ViewStub>(R.id.manualImportInputs).apply {
                layoutResource = R.layout.fragment_reservation_import_validate_phone
                inflate()
            }
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextViewPlus>(R.id.manualImportTitle).text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_HEADER_TITLE)
        view.findViewById<TextViewPlus>(R.id.manualImportSubtitle).text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_HELP)
        view.findViewById<TextViewPlus>(R.id.phoneNumberLabel).text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_PHONE_LABEL)
        phoneField.hint = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_PHONE_HINT)
        view.findViewById<TextViewPlus>(R.id.lastNameLabel).text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_LAST_NAME_LABEL)
        lastNameField.hint = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_LAST_NAME_HINT)
        view.findViewById<TextViewPlus>(R.id.channelLabel).text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_CHANNEL_LABEL)
        view.findViewById<ImageView>(R.id.importIcon).setImageDrawable(theme.iconInfoScreen(context, R.drawable.ic_calendar_import))
        // The two channels form one segmented control, rounded at its outer corners.
        view.findViewById<RadioButton>(R.id.smsChannelButton).apply {
            text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_CHANNEL_SMS)
            background = theme.bgLeftCheckedSelector(context)
            setTextColor(theme.checkedColorsSelector())
        }
        view.findViewById<RadioButton>(R.id.callChannelButton).apply {
            text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_CHANNEL_CALL)
            background = theme.bgRightCheckedSelector(context)
            setTextColor(theme.checkedColorsSelector())
        }
        view.findViewById<ActiveButtonPlus>(R.id.importReservationBtn).apply {
            text = text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_BY_PHONE_SUBMIT_BUTTON_LABEL)
            background = theme.rectRoundCornerActiveColor(context)
            setOnClickListener {
                // Hides the keyboard before validating, whatever the outcome.
                hideKeyboard(view)
                validatePhoneNumber()
            }
        }
        // One watcher serves both fields and sends the whole form, not just the changed field,
        // with the channel as it is at that moment.
        val fieldsWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                viewModel.onFieldsUpdated(lastNameField.text.toString(), channel, phoneField.text.toString())
            }
        }
        // Added before the pre-fill runs, so the setText calls of the pre-fill state also reach
        // onFieldsUpdated.
        phoneField.addTextChangedListener(fieldsWatcher)
        lastNameField.addTextChangedListener(fieldsWatcher)

        // getContentIfNotHandled yields null for a state already handled, so a recreated view does
        // not replay a past success or error.
        viewModel.screenState.observe(viewLifecycleOwner) { event ->
            when (val state = event.getContentIfNotHandled()) {
                is ReservationImportValidatePhoneScreenState.UserInfoLoadedForPreFill -> {
                    showInputs()
                    // A null phone number leaves the field as it was, while the last name is
                    // always set.
                    state.phoneNumber?.let { phoneField.setText(it) }
                    lastNameField.setText(state.lastName)
                    view.findViewById<RadioButton>(
                        if (state.channel == PhoneValidationChannel.CALL) R.id.callChannelButton else R.id.smsChannelButton
                    ).isChecked = true
                }
                ReservationImportValidatePhoneScreenState.InProgress -> showProgress()
                is ReservationImportValidatePhoneScreenState.Success -> {
                    showInputs()
                    // Replaces this step in fragmentContainer and adds the change to the back
                    // stack, so back returns to the phone form.
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.fragmentContainer, ReservationImportByPhoneFragment.newInstance(state.phoneNumber, state.channel, state.lastName))
                        .addToBackStack(ReservationImportByPhoneFragment.TAG)
                        .commit()
                }
                is ReservationImportValidatePhoneScreenState.Error -> {
                    showInputs()
                    // An IOException gets the orange no-connection notice; any other error is
                    // reported in red as an invalid phone number.
                    if (state.error is IOException) {
                        listener.showSnackbar(
                            text("errorNoInternetConnectionTitle") + "\n" + text("errorNoInternetConnectionDescription"),
                            R.color.orange, R.color.black_75_percent)
                    } else {
                        listener.showSnackbar(text(IDNodes.ID_MOBILE_KEY_RESERVATION_MANUAL_IMPORT_ERROR_PHONE_INVALID), R.color.red, R.color.black_75_percent)
                    }
                }
                null -> Unit
            }
        }
        // The fields stay disabled, with the button replaced by the progress bar, until the view
        // model answers with a state that calls showInputs.
        showProgress()
        viewModel.tryToPreFillFields()
    }

    override fun onResume() {
        super.onResume()
        // Reported on every resume, so coming back from the code step reports this screen again.
        activity?.let { MobileKeyEventHandler.getInstance().onReservationManualImportValidatePhoneScreen(it) }
    }

    private fun text(node: String) = getIceDescription(context, node)

    private fun validatePhoneNumber() {
        // The phone is validated in its own statement, so both fields are always checked and
        // marked, even when the last name fails. For example, with both fields blank, both show as
        // invalid.
        val phoneValid = phoneField.validateInput(theme, true) { it.isNotBlank() }
        if (lastNameField.validateInput(theme, true) { it.isNotBlank() } && phoneValid) {
            MobileKeyEventHandler.getInstance().onValidatePhoneNumber()
            // Values are sent trimmed here, while onFieldsUpdated receives them untrimmed.
            viewModel.validatePhoneNumber(phoneField.text.toString().trim(), channel, lastNameField.text.toString().trim(), locale)
        }
    }

    /**
     * Reverses showProgress, and also makes the inputs group visible, which showProgress never
     * hides.
     */
    private fun showInputs() {
        requireView().findViewById<ViewGroup>(R.id.manualImportInputs).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.importReservationProgressBar).visibility = View.GONE
        requireView().findViewById<ActiveButtonPlus>(R.id.importReservationBtn).visibility = View.VISIBLE
        phoneField.isEnabled = true
        lastNameField.isEnabled = true
    }

    /**
     * Disables the text fields and swaps the submit button for the progress bar.
     */
    private fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.importReservationProgressBar).visibility = View.VISIBLE
        requireView().findViewById<ActiveButtonPlus>(R.id.importReservationBtn).visibility = View.GONE
        phoneField.isEnabled = false
        lastNameField.isEnabled = false
    }
}
