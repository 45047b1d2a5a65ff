/*
 * Drives the screen where a guest enters the code sent to their phone to import a reservation,
 * forwarding input to ReservationImportByPhoneViewModel and redrawing from the screen states it
 * emits. The phone number, validation channel and last name arrive as fragment arguments and are
 * read again whenever an import or a resend is started. onCreateView inflates the inputs hidden,
 * and onViewCreated shows the progress bar and asks the view model to pre-fill. Each state that
 * comes back restores the inputs and then either reports to the host listener, fills the code
 * field or shows a snackbar. An SMS receiver is registered for each created view and removed when
 * that view is destroyed.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.hideKeyboard
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.SmsRetrieverWrapper
import com.tornelia.icedroidplus.core.utility.listeners.SimpleTextWatcher
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.rx.AllatroMobileSdkWithRx
import java.io.IOException
import java.util.Locale

class ReservationImportByPhoneFragment : Fragment() {

    companion object {
        const val TAG = "ReservationImportByPhoneFragment"

        private const val ARG_PHONE_NUMBER = "phone_number"
        private const val ARG_PHONE_VALIDATION_CHANNEL = "phone_number_validation_channel"
        private const val ARG_LAST_NAME = "last_name"

        /**
         * The channel is stored by its ordinal, so the resend link in setIceDescriptions rebuilds
         * it with values()[ordinal]; reordering PhoneValidationChannel would change which channel
         * a saved argument maps to.
         */
        @JvmStatic
        fun newInstance(
            phoneNumber: String,
            validationChannel: AllatroMobileSdkWithRx.PhoneValidationChannel,
            lastName: String) = ReservationImportByPhoneFragment().apply {
            arguments = bundleOf(
                ARG_PHONE_NUMBER to phoneNumber,
                ARG_PHONE_VALIDATION_CHANNEL to validationChannel.ordinal,
                ARG_LAST_NAME to lastName
            )
        }

        /**
         * Finds the first run of digits in an incoming SMS; for a message such as "Your code is
         * 482913." the whole match, group(0), is "482913".
         */
        private val SMS_CODE_REGEX = "([0-9]+)".toPattern()
    }

    private val theme by lazy { IceThemeUtils(context) }
    /**
     * Built lazily so requireActivity() is not called before the fragment is attached. Passing
     * arguments to the saved-state factory seeds the SavedStateHandle with them as defaults.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                val applicationContext = requireActivity().application
                val createdViewModel = ReservationImportByPhoneViewModel(
                    applicationContext,
                    handle,
                    IceApp.get(applicationContext).iceAllatroGlue.mobileKeyStatePersister)

                // An unchecked cast, which holds only because this provider is ever asked for
                // ReservationImportByPhoneViewModel.
                return createdViewModel as T
            }
        }).get(ReservationImportByPhoneViewModel::class.java)
    }
    /**
     * Set in onCreate and used by the screen-state observer and onActivityResult, so neither may
     * run before onCreate.
     */
    private lateinit var logger: Logger
    /**
     * Assigned in onAttach; the host activity is the only accepted listener.
     */
    private lateinit var listener: ReservationImportControllerFragmentListener
    private lateinit var smsRetrieverClient: SmsRetrieverWrapper

    /**
     * The first locale from the activity's configuration, with Locale.US used when the list yields
     * null; it is passed along when the resend link asks for a new code.
     */
    private val locale: Locale
        get() = ConfigurationCompat.getLocales(requireActivity().resources.configuration)[0] ?: Locale.US

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger = IceApp.get(requireContext()).iceAllatroGlue.logger
        smsRetrieverClient = SmsRetrieverWrapper(this, logger)

        // Observed with the fragment as lifecycle owner, yet every branch calls requireView(), so
        // states are expected only while a view exists. A null wrapper or already-handled content
        // is ignored.
        viewModel.screenState.observe(this, Observer {
            it?.getContentIfNotHandled()?.let { newScreenState ->
                when (newScreenState) {

                    ReservationImportByPhoneViewModel.ReservationImportScreenState.ThereIsUpcomingReservation -> {
                        showInputs()
                        listener.foundUpcomingReservation()
                    }

                    is ReservationImportByPhoneViewModel.ReservationImportScreenState.ThereIsActiveReservation -> {
                        showInputs()
                        listener.foundActiveReservation(newScreenState.reservationId)
                    }

                    is ReservationImportByPhoneViewModel.ReservationImportScreenState.UserInfoLoadedForPreFill -> {
                        showInputs()
                        doPreFill(newScreenState.confirmationNumber)
                    }

                    // Both in-progress states first make the inputs container visible, since it
                    // starts hidden, and then let showProgress hide the button and lock the field.
                    ReservationImportByPhoneViewModel.ReservationImportScreenState.PhoneValidationInProgress,
                    ReservationImportByPhoneViewModel.ReservationImportScreenState.ReservationImportInProgress -> {
                        showInputs()
                        showProgress()
                    }

                    is ReservationImportByPhoneViewModel.ReservationImportScreenState.NoReservationsFound -> {
                        // Pops every back-stack entry down to and including the one named
                        // "ReservationImportValidatePhoneFragment", returning the user to the
                        // screen before phone validation.
                        parentFragmentManager.popBackStack(
                            "ReservationImportValidatePhoneFragment",
                            FragmentManager.POP_BACK_STACK_INCLUSIVE)

                        listener.showSnackbar(
                            getIceDescription(context, "reservationManualImportErrorNothingFound"),
                            R.color.orange, R.color.black_75_percent)

                        showInputs()
                    }

                    is ReservationImportByPhoneViewModel.ReservationImportScreenState.ReservationImportUnsuccessful -> {
                        logger.error("Failed to import reservation", newScreenState.error)

                        // A network failure gets the orange no-connection message; any other error
                        // is reported in red as an invalid code.
                        if (newScreenState.error is IOException) {
                            listener.showSnackbar(
                                getIceDescription(context, "errorNoInternetConnectionTitle") + "\n" +
                                        getIceDescription(context, "errorNoInternetConnectionDescription"),
                                R.color.orange, R.color.black_75_percent)
                        } else {
                            listener.showSnackbar(
                                getIceDescription(context, "reservationManualImportErrorVerifyPhoneCodeInvalid"),
                                R.color.red, R.color.black_75_percent)
                        }

                        showInputs()
                    }

                    is ReservationImportByPhoneViewModel.ReservationImportScreenState.PhoneValidationUnsuccessful -> {
                        logger.error("Failed to validate phone number", newScreenState.error)

                        // Same split as for import failures, but a non-network failure is reported
                        // as an invalid phone number.
                        if (newScreenState.error is IOException) {
                            listener.showSnackbar(
                                getIceDescription(context, "errorNoInternetConnectionTitle") + "\n" +
                                        getIceDescription(context, "errorNoInternetConnectionDescription"),
                                R.color.orange, R.color.black_75_percent)
                        } else {
                            listener.showSnackbar(
                                getIceDescription(context, "reservationManualImportErrorPhoneInvalid"),
                                R.color.red, R.color.black_75_percent)
                        }

                        showInputs()
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_reservation_import, container, false)

        // The inflate listener hides the phone-specific layout as soon as it is inflated, so
        // nothing but progress shows until a screen state calls showInputs.
        val stub = view.findViewById<ViewStub>(R.id.manualImportInputs)
        stub.setOnInflateListener { _, inflated -> inflated.visibility = View.GONE }
        stub.layoutResource = R.layout.fragment_reservation_import_by_phone
        stub.inflate()

        return view
    }

    override fun onResume() {
        super.onResume()

        activity?.let {
            MobileKeyEventHandler.getInstance().onReservationManualImportByPhoneScreen(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setIceDescriptions()

        // Starts disabled; showInputs is what enables it once the view model answers.
        requireView().findViewById<ActiveButtonPlus>(R.id.importReservationBtn).apply {
            setOnClickListener {
                hideKeyboard(view)
                importReservation()
            }
            background = theme.rectRoundCornerActiveColor(context)
            isEnabled = false
        }

        requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).apply {
            // Acts only when a key event comes with the editor action. Returning false lets the
            // IME's default handling go on as well.
            setOnEditorActionListener { _, actionId, event ->
                if (event != null) {
                    if (actionId == EditorInfo.IME_ACTION_GO || event.keyCode == KeyEvent.KEYCODE_ENTER) {
                        importReservation()
                    }
                }

                false
            }
        }

        // Each edit passes the current code to the view model and re-validates without animation.
        // Programmatic setText calls, from pre-fill or SMS consent, pass through here too.
        requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                val code = requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).text.toString()
                viewModel.onFieldsUpdated(code)
                validateInputs()
            }
        })

        requireView().findViewById<ImageView>(R.id.importIcon).setImageDrawable(
            theme.iconInfoScreen(context, R.drawable.ic_calendar_import))

        // Progress is shown before asking for pre-fill, so the screen stays busy until the first
        // screen state arrives.
        showProgress()

        viewModel.tryToPreFillFields()
        // Paired with unregisterSmsReceiver in onDestroyView, so each new view registers once.
        smsRetrieverClient.registerSmsReceiver()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        smsRetrieverClient.unregisterSmsReceiver()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // SMS user consent result
            2 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The key is the extra under which the Play services SMS user-consent result
                    // carries the message text.
                    val message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")

                    // A blank message or one with no digits leaves the field untouched. When
                    // digits are found, setText fires the text watcher, which updates the view
                    // model and validation.
                    if (!message.isNullOrBlank()) {
                        SMS_CODE_REGEX.matcher(message).let {
                            if (it.find()) {
                                requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).setText(it.group(0))
                            }
                        }
                    }
                } else {
                    logger.debug("Consent denied. User can type OTC manually")
                }
            }
        }
    }

    private fun setIceDescriptions() {
        requireView().findViewById<TextViewPlus>(R.id.manualImportTitle).text =
            getIceDescription(context, "reservationManualImportVerifyPhoneHeaderTitle")

        // The help text marks the resend link between two '#' characters. If fewer than two are
        // present, indexOf gives -1 for the end, the start is not below it, and the text is shown
        // plainly with no link.
        val spannedSubTitle = SpannableStringBuilder(getIceDescription(context, "reservationManualImportVerifyPhoneHelp")).also {
            val tryAgainStart = it.indexOf('#')
            val tryAgainEnd = it.indexOf('#', tryAgainStart + 1)

            if (tryAgainStart < tryAgainEnd) {

                // remove the # from the string
                it.replace(tryAgainStart, tryAgainEnd + 1, it.subSequence(tryAgainStart + 1, tryAgainEnd))

                // set up the click listener for the span
                it.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        // Both arguments are read at click time. A missing phone number becomes an
                        // empty string and a missing channel falls back to SMS.
                        val phoneNumber = requireArguments().getString(ARG_PHONE_NUMBER, "")
                        val validationChannel = AllatroMobileSdkWithRx.PhoneValidationChannel.values()[requireArguments().getInt(
                            ARG_PHONE_VALIDATION_CHANNEL, AllatroMobileSdkWithRx.PhoneValidationChannel.SMS.ordinal)]

                        viewModel.validatePhoneNumber(phoneNumber, validationChannel, locale)

                        // After requesting a new code, the span is dropped and its link text, 5 to
                        // 14 in the example, is cut out of the builder, so the link can be used
                        // once per view.
                        it.removeSpan(this)
                        requireView().findViewById<TextViewPlus>(R.id.manualImportSubtitle).text =
                            it.replace(tryAgainStart, tryAgainEnd - 1, "")
                    }
                }, tryAgainStart, tryAgainEnd - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }

        requireView().findViewById<TextViewPlus>(R.id.manualImportSubtitle).apply {
            // A link movement method is needed for the ClickableSpan to receive taps.
            movementMethod = CustomLinkMovementMethod.getInstance()
            text = spannedSubTitle
        }

        requireView().findViewById<TextViewPlus>(R.id.phoneNumberConfirmationLabel).text =
            getIceDescription(context, "reservationManualImportVerifyCodeLabel")

        requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).hint =
            getIceDescription(context, "reservationManualImportVerifyCodeHint")

        requireView().findViewById<ActiveButtonPlus>(R.id.importReservationBtn).text =
            getIceDescription(context, "reservationManualImportVerifyPhoneSubmitButtonLabel")
    }

    private fun doPreFill(confirmationNumber: String?) {
        // A null confirmation number leaves the field empty. The text watcher runs either way, so
        // validation reflects the pre-filled value.
        requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).also {
            it.setText(confirmationNumber)
        }

        val validationChannel = requireArguments().getInt(ARG_PHONE_VALIDATION_CHANNEL, AllatroMobileSdkWithRx.PhoneValidationChannel.SMS.ordinal)

        // SMS user consent is started only when the wrapper reports support and the requested
        // channel is SMS; its result comes back through onActivityResult.
        if (smsRetrieverClient.isSupported && validationChannel == AllatroMobileSdkWithRx.PhoneValidationChannel.SMS.ordinal) {
            smsRetrieverClient.startSmsUserConsent()
        }
    }

    /**
     * Restores the editable state that showProgress and the initial layout leave off. The button's
     * enabled flag is set to true here regardless of whether the code is valid.
     */
    private fun showInputs() {
        requireView().findViewById<ViewGroup>(R.id.manualImportInputs).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.importReservationProgressBar).visibility = View.GONE
        requireView().findViewById<ActiveButtonPlus>(R.id.importReservationBtn).also {
            it.visibility = View.VISIBLE
            it.isEnabled = true
        }
        requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).also {
            it.isEnabled = true
        }
    }

    /**
     * The inputs container's visibility is not changed here, so before the first showInputs the
     * screen shows the progress bar alone.
     */
    private fun showProgress() {
        requireView().findViewById<ProgressBar>(R.id.importReservationProgressBar).visibility = View.VISIBLE
        requireView().findViewById<ActiveButtonPlus>(R.id.importReservationBtn).visibility = View.GONE
        requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).also {
            it.isEnabled = false
        }
    }

    /**
     * The predicate accepts any non-blank code. When animate is true the shared validateInput
     * helper receives that flag, used for explicit submit attempts.
     */
    private fun validateInputs(animate: Boolean = false): Boolean {
        val view = requireView().findViewById<EditText>(R.id.phoneNumberConfirmationEditText)

        return view.validateInput(theme, animate) { it.isNotBlank() }
    }

    /**
     * Reached from the button and from the keyboard action. Nothing is sent when the code is
     * blank; otherwise the import event is reported and the view model gets phone number, code and
     * last name, with missing arguments becoming empty strings.
     */
    private fun importReservation() {
        if (validateInputs(true)) {
            MobileKeyEventHandler.getInstance().onImportReservation()

            val phoneNumber = requireArguments().getString(ARG_PHONE_NUMBER, "")
            val code = requireView().findViewById<EditTextPlus>(R.id.phoneNumberConfirmationEditText).text.toString()
            val lastName = requireArguments().getString(ARG_LAST_NAME, "")

            viewModel.tryToImportReservation(phoneNumber, code, lastName)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails fast at attach time, so the lateinit listener is always set before any screen
        // state can use it.
        if (context is ReservationImportControllerFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ReservationImportControllerFragmentListener")
        }
    }
}
