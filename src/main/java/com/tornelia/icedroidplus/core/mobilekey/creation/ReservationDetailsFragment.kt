/*
 * Shows one reservation's details and takes the guest through check-in, check-out and key creation
 * from a single action button. onCreate reads the reservation id from the arguments. onViewCreated
 * wires the static views, then renders each screen state the view model emits in one observer.
 * Each state shows or hides the credit card, ID verification, terms-of-stay and expedited-check-in
 * fields, and switches the action button between the request check-in, refresh, try again,
 * activate key and access key roles. Navigation, snackbars and errors go to the host through
 * ReservationDetailsFragmentListener, which onAttach requires. The requestUpdateReservation flag
 * decides whether onResume fetches from the network or reads the cache.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.checkbox.MaterialCheckBox
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.ButtonPlus
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.android.widget.PopupWindowPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.android.widget.TimePicker
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.location.IceLocationManager
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.mobilekey.DigitalKeyActivity
import com.tornelia.icedroidplus.core.mobilekey.RequestLocationAccessActivity
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.CheckedInReservationLoaded
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.CheckedOutReservationLoaded
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.ErrorSate
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.KeyCreationError
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.KeyCreationErrorCheckedOut
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.KeyWasCreated
import com.tornelia.icedroidplus.core.mobilekey.creation.ReservationDetailsViewModel.ReservationDetailsScreenState.ReservedReservationLoaded
import com.tornelia.icedroidplus.core.mobilekey.idverification.IdVerificationFlowActivity
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState.CcIsNotOnFileAndManualEntryAllowed
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState.CcIsNotOnFileAndManualEntryDenied
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState.CcIsOnFileAndManualEntryAllowed
import com.tornelia.icedroidplus.core.mobilekey.persistence.CreditCardState.CcIsOnFileAndManualEntryDenied
import com.tornelia.icedroidplus.core.mobilekey.persistence.IdVerificationState
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.countNightsUntil
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.tornelia.icedroidplus.core.mobilekey.util.printPeriodStringTo
import com.tornelia.icedroidplus.core.utility.ArgbEvaluator
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.api.IdVerificationRequirement
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.ARCHIVED
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.CANCELED
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.CHECKED_IN
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.CHECKED_OUT
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.PENDING
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.PRE_CHECKED_IN
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState.RESERVED
import org.joda.time.DateTime
import org.joda.time.Seconds

/**
 * The Fragment constructor inflates fragment_reservation_details. Build the fragment with
 * createForReservationWithId so the argument that onCreate requires is present.
 */
class ReservationDetailsFragment : Fragment(R.layout.fragment_reservation_details) {

    /**
     * Assigned in onCreate and read by almost every handler and click listener. Reading it before
     * onCreate throws UninitializedPropertyAccessException.
     */
    internal lateinit var reservationId: String
    /**
     * Created on first access through ViewModelProvider scoped to this fragment. The same
     * instance, with its reservationState, startTime and expeditedCheckInWindow, is returned after
     * the view is recreated.
     */
    internal val viewModel: ReservationDetailsViewModel by lazy {
        ViewModelProvider(this, ReservationDetailsViewModelFactory(this))[ReservationDetailsViewModel::class.java]
    }
    /**
     * Lazy because it needs a context; it is first read in onViewCreated, after the fragment is
     * attached.
     */
    private val theme: IceThemeUtils by lazy { IceThemeUtils(requireContext()) }
    private lateinit var logger: Logger

    /**
     * Starts true and is reset to true in every onStop. onResume consumes it to fetch from the
     * network once and otherwise reads the cache. For example, the first resume hits the network,
     * a resume with no stop in between reads the cache, and returning from another activity hits
     * the network again.
     */
    private var requestUpdateReservation = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment created without ARGS_RESERVATION_ID fails here with IllegalStateException
        // rather than later with an uninitialized reservationId.
        reservationId = arguments?.getString(ARGS_RESERVATION_ID)
            ?: throw IllegalStateException("Can't show reservation details without reservation id")
        logger = IceApp.get(requireContext()).iceAllatroGlue.logger
    }

    /**
     * Setup order: themed backgrounds and static listeners first, then fixed labels, then
     * everything hidden behind the progress bar, and only then rendering and observing the view
     * model.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).background = theme.rectRoundCornerActiveColor(requireContext())
        // Clicks reach this listener only while the panel is enabled. setCreditCardPrerequesites,
        // setupCreditCardPanel and the check-in click handlers toggle that state.
        requireView().findViewById<LinearLayout>(R.id.creditCardPanel).setOnClickListener {
            listener.showCreditCardForm(reservationId)
        }
        // The label gets a URLSpan from configureTermsOfStayCheckbox, and this movement method is
        // installed on the same label.
        requireView().findViewById<TextViewPlus>(R.id.termsOfStayLabel)
            .movementMethod = CustomLinkMovementMethod(view.context)
        // A tap on the label text toggles the checkbox only while it is enabled.
        // configureTermsOfStayCheckbox enables it only when it built a terms link.
        requireView().findViewById<TextViewPlus>(R.id.termsOfStayLabel).setOnClickListener {
            val termsOfStayCheckbox = requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox)
            if (termsOfStayCheckbox.isEnabled) {
                requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox).toggle()
            }
        }
        // This button opens the folio through the host instead of checking out directly.
        // requestCheckout is the entry point that actually sends the check-out request.
        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).setOnClickListener {
            listener.showReservationFolio(
                reservationId
            )
        }
        // The cast needs rectRoundCornerTrans to return a GradientDrawable, otherwise it throws
        // ClassCastException. The 1 dp stroke in the active text color outlines the otherwise
        // transparent button.
        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).background = (theme.rectRoundCornerTrans(requireContext()) as GradientDrawable)
            .apply {
                setStroke(IceThemeUtils.dpToPx(requireContext(), 1), theme.getActiveTextColor())
            }
        requireView().findViewById<ProgressBar>(R.id.actionProgressBar).background = theme.rectRoundCornerActiveColor(requireContext())

        // Both the label and the value open the same time picker popup.
        requireView().findViewById<TextViewPlus>(R.id.checkInTimeLabel)
            .setOnClickListener(timeFiledClickListener)
        requireView().findViewById<TextViewPlus>(R.id.checkInTimeView)
            .setOnClickListener(timeFiledClickListener)

        // Closes the keyboard as soon as the notes field loses focus, so it does not cover the
        // buttons below.
        requireView().findViewById<EditTextPlus>(R.id.notesView)
            .onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                hideNotesSoftInput()
            }
        }

        // All ten separators take the theme's separator color. separator6 to separator9 are also
        // shown and hidden later together with the panels they divide.
        listOf(
            requireView().findViewById<View>(R.id.separator0),
            requireView().findViewById<View>(R.id.separator1),
            requireView().findViewById<View>(R.id.separator2),
            requireView().findViewById<View>(R.id.separator3),
            requireView().findViewById<View>(R.id.separator4),
            requireView().findViewById<View>(R.id.separator5),
            requireView().findViewById<View>(R.id.separator6),
            requireView().findViewById<View>(R.id.separator7),
            requireView().findViewById<View>(R.id.separator8),
            requireView().findViewById<View>(R.id.separator9),
        ).forEach {
            it.setBackgroundColor(theme.separatorBgColor)
        }

        // Fixed labels are set once here. The state handlers later replace only the texts that
        // depend on the reservation.
        setIceDescriptions()
        // Every check-in panel starts hidden and the progress bar visible, so nothing stale shows
        // before the first state is rendered.
        hideAllCheckInPanels()
        showActionProgress()

        // If the view model already holds a reservation, as after view recreation, it is drawn at
        // once. Otherwise the view model is asked to load it from the cache.
        viewModel.reservationState.value?.let(::updateReservationDetails)
            ?: viewModel.getReservationFromCache(reservationId)

        // Bound to viewLifecycleOwner, so observation stops with the view. A state is handled only
        // when getContentIfNotHandled returns non-null, and onDestroyView also resets the screen
        // state.
        viewModel.screenState.observe(viewLifecycleOwner) {
            it?.getContentIfNotHandled()?.also { state ->
                logger.info("Got state $state")
                when (state) {
                    is ReservedReservationLoaded -> {
                        // Reserved branch, for a guest who is not checked in yet. The status text,
                        // prerequisite panels, terms checkbox and action button role all come from
                        // this one reservation.
                        hideActionProgress()
                        val reservation = state.reservation

                        // getStateDisplayText checks the in-progress flags before the state, so a
                        // pending check-in shows its requested text rather than the not-checked-in
                        // text.
                        requireView().findViewById<TextViewPlus>(R.id.reservationStatusView).text = getStateDisplayText(
                            reservation.state,
                            isCheckInInProgress = reservation.isCheckInInProgress,
                            isCheckOutInProgress = reservation.isCheckOutInProgress
                        )
                        requireView().findViewById<Group>(R.id.thankYouForStayingSection).visibility = View.GONE

                        // Runs before setupIdVerificationPanel, which may hide this header again
                        // when the hotel check-in time is still in the future.
                        setupPrerequesitesHeader(reservation)

                        setupCreditCardPanel(reservation)
                        setupIdVerificationPanel(reservation)
                        // While a check-in or check-out request is pending, the terms checkbox is
                        // hidden and the button only refreshes the reservation.
                        val hasActiveRequest = reservation.isCheckInInProgress || reservation.isCheckOutInProgress
                        configureTermsOfStayCheckbox(!hasActiveRequest)

                        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.GONE
                        if (hasActiveRequest) {
                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.VISIBLE
                            asRefreshReservationButton(requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn))
                            requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).isEnabled = true
                        } else {
                            // stopCheckIn is true only when ID verification is required now and
                            // the state is NOT_VERIFIED. For example, requirement CAPTURE, due in,
                            // NOT_VERIFIED blocks the button, while VERIFIED or no hotel-time
                            // restriction releases it.
                            val requireIdVerification = isIdVerificationRequiredNow(reservation)
                            val idNotVerified = reservation.idVerificationState == IdVerificationState.NOT_VERIFIED
                            val stopCheckIn = requireIdVerification && idNotVerified

                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.VISIBLE
                            // Three routes, checked in this order: mobile check-in when
                            // canCheckIn, expedited check-in when the view model's window allows
                            // it now, otherwise only a refresh button.
                            if (state.reservation.canCheckIn) {
                                // Only the two NotOnFile card states block mobile check-in.
                                // NotRequired, the OnFile states and ManualCcEntryIsSet leave the
                                // button enabled unless stopCheckIn holds.
                                val creditCardNotSet = state.reservation.creditCardState == CcIsNotOnFileAndManualEntryAllowed ||
                                        state.reservation.creditCardState == CcIsNotOnFileAndManualEntryDenied
                                asRequestCheckInButton(
                                    requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn),
                                    mobileCheckInEnabled = true,
                                )
                                requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).isEnabled =
                                    !creditCardNotSet && !stopCheckIn
                                // Hiding the expedited fields also recomputes the notice header,
                                // which may still show the due-in text.
                                setExpeditedCheckInFieldsVisibility(false)
                            } else if (isExpeditedCheckInAllowedNow) {
                                asRequestCheckInButton(
                                    requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn),
                                    mobileCheckInEnabled = false
                                )
                                configureTermsOfStayCheckbox(true)
                                // Shows the time and notes fields and switches the notice header
                                // to the expedited check-in texts, which take precedence over
                                // due-in.
                                setExpeditedCheckInFieldsVisibility(true)
                                // The expedited route is not gated by the credit card state, only
                                // by the ID verification check.
                                requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).isEnabled =
                                    !stopCheckIn
                            } else {
                                // Neither check-in route is open now, so the guest can only
                                // refresh and wait for the reservation to change.
                                setExpeditedCheckInFieldsVisibility(false)
                                configureTermsOfStayCheckbox(false)
                                requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                    View.VISIBLE
                                asRefreshReservationButton(requireView().findViewById(R.id.actionBtn))
                                requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).isEnabled = true
                            }
                        }

                        // The in-progress note shows only for a pending check-in. A pending
                        // check-out leaves it hidden.
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo)
                            .text = getIceDescription(context, "descriptionBottomLabelReservationDetail")
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo)
                            .visibility = if (state.reservation.isCheckInInProgress) View.VISIBLE else View.GONE

                        // Filling the detail fields last also calls
                        // updateExpeditedCheckInDateTimeView, which may move
                        // expeditedCheckInWindow forward before it is displayed.
                        updateReservationDetails(reservation)
                    }
                    is CheckedInReservationLoaded -> {
                        // Checked-in branch. The action button's role is chosen by priority:
                        // pending check-out gives refresh, an existing key gives access key, a
                        // present lock gives activate key, and otherwise the bottom panel and
                        // button are hidden.
                        hideActionProgress()
                        val reservation = state.reservation

                        requireView().findViewById<Group>(R.id.thankYouForStayingSection).visibility = View.GONE
                        requireView().findViewById<TextViewPlus>(R.id.reservationStatusView).text =
                            getStateDisplayText(reservation.state)
                        if (reservation.isCheckOutInProgress) {
                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.actionBtnContainer).visibility =
                                View.VISIBLE
                            asRefreshReservationButton(requireView().findViewById(R.id.actionBtn))
                        } else if (reservation.isKeyCreated) {
                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.actionBtnContainer).visibility =
                                View.VISIBLE
                            // A null room number is passed on as an empty string.
                            asAccessKeyButton(
                                actionBtnView = requireView().findViewById(R.id.actionBtn),
                                isAssaAbloy = reservation.isAssaAbloyLock,
                                roomNumber = reservation.roomNumber ?: ""
                            )
                        } else if (reservation.isLockPresent) {
                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.actionBtnContainer).visibility =
                                View.VISIBLE
                            asActivateKeyButton(requireView().findViewById(R.id.actionBtn))
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.GONE
                            requireView().findViewById<FrameLayout>(R.id.actionBtnContainer).visibility =
                                View.GONE
                            requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).visibility =
                                View.GONE
                        }

                        // The check-out button is decided separately from the key button. It
                        // reshows the panel and container even when the no-lock branch hid them,
                        // while actionBtn itself stays GONE, so only the check-out button is
                        // visible then.
                        if (reservation.canCheckOut && !reservation.isCheckOutInProgress) {
                            requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                                View.VISIBLE
                            requireView().findViewById<FrameLayout>(R.id.actionBtnContainer).visibility =
                                View.VISIBLE
                            requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.GONE
                        }

                        // No check-in panel applies once the guest is checked in, including the
                        // terms checkbox.
                        hideAllCheckInPanels()

                        updateReservationDetails(reservation)
                    }
                    is CheckedOutReservationLoaded -> {
                        // Checked-out branch: the thank-you section replaces every action, and the
                        // bottom panel is hidden.
                        hideActionProgress()
                        val reservation = state.reservation

                        requireView().findViewById<Group>(R.id.thankYouForStayingSection).visibility = View.VISIBLE
                        requireView().findViewById<TextViewPlus>(R.id.thankYouForStayingLabel)
                            .text = getIceDescription(context, "thankYouMessage")
                        requireView().findViewById<TextViewPlus>(R.id.reservationStatusView).text =
                            getStateDisplayText(reservation.state)

                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.GONE

                        hideAllCheckInPanels()

                        updateReservationDetails(reservation)
                    }
                    ReservationDetailsScreenState.ActionIsInProgress -> {
                        // Hides both buttons and the terms checkbox behind the progress bar until
                        // the next state arrives.
                        showActionProgress()
                    }
                    ReservationDetailsScreenState.MobileCheckInIsInitiated -> {
                        // The check-in request was accepted but is not finished. The card and ID
                        // panels are locked so the guest cannot change them while the request is
                        // pending, and the button becomes refresh.
                        MobileKeyEventHandler.getInstance().onRequestCheckIn()
                        hideActionProgress()
                        showInitSuccessSnackbar()
                        requireView().findViewById<LinearLayout>(R.id.creditCardPanel).isEnabled = false
                        requireView().findViewById<LinearLayout>(R.id.idVerificationPanel).isEnabled = false
                        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.VISIBLE
                        asRefreshReservationButton(requireView().findViewById(R.id.actionBtn))
                        requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).isEnabled = true
                    }
                    ReservationDetailsScreenState.MobileCheckInCreditCardIsNeeded -> {
                        // Mobile check-in was refused for lack of a card. The guest gets a toast,
                        // the card panel is unlocked and flashed, and the request button is
                        // restored so they can retry after entering a card.
                        val toastText = IceDescriptions.get(
                            requireContext(),
                            "creditCardInput",
                            "creditCardIsNeededToast"
                        )
                        Toast.makeText(
                            requireContext(),
                            toastText,
                            Toast.LENGTH_SHORT
                        ).show()
                        hideActionProgress()
                        // Called after hideActionProgress, which hides the terms checkbox; in the
                        // reverse order the checkbox would stay hidden.
                        configureTermsOfStayCheckbox(true)
                        asRequestCheckInButton(
                            requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn),
                            mobileCheckInEnabled = true,
                        )
                        requireView().findViewById<LinearLayout>(R.id.creditCardPanel).isEnabled = true

                        // The credit card panel is flashed from red to transparent over the
                        // platform's long animation time to point the guest at the missing card.
                        // CreditCardPanelAnimatorListener and CreditCardPanelColorUpdateListener drive the flash through this
                        // fragment.
                        val redColor = ResourcesCompat.getColor(resources, R.color.red, requireActivity().theme)
                        val transperntColor = ResourcesCompat.getColor(resources, android.R.color.transparent, requireActivity().theme)
                        ValueAnimator.ofObject(
                            ArgbEvaluator.getInstance(),
                            redColor,
                            transperntColor
                        ).also {
                            it.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
                            it.addListener(CreditCardPanelAnimatorListener(this))
                            it.addUpdateListener(CreditCardPanelColorUpdateListener(this))
                        }.start()
                    }
                    // Both check-in successes share this handling: they report success and elapsed
                    // time, clear the expedited fields and the pending note, then refetch from the
                    // network with both flags true.
                    ReservationDetailsScreenState.ExpeditedCheckInSuccess,
                    ReservationDetailsScreenState.MobileCheckInSuccess -> {
                        MobileKeyEventHandler.getInstance().let {
                            it.onSuccessfulCheckIn()
                            // Elapsed whole seconds since viewModel.startTime, which the request
                            // click handler stamped. For example, a request at 12:00:00 and
                            // success at 12:00:42 records 42.
                            it.onCheckInTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        }

                        setExpeditedCheckInFieldsVisibility(false)
                        hideActionProgress()
                        showCheckInSuccessSnackbar()
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo).visibility = View.GONE
                        viewModel.getReservationFromNetwork(reservationId, true, true)
                    }
                    // The status line is forced to the check-in failed text and the button becomes
                    // try again. A network refetch is still requested.
                    ReservationDetailsScreenState.MobileCheckInError -> {
                        MobileKeyEventHandler.getInstance().onCheckInTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        hideActionProgress()
                        showCheckInErrorSnackbar()
                        requireView().findViewById<TextViewPlus>(R.id.reservationStatusView).text =
                            getStateDisplayText(isCheckInFailed = true)
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.VISIBLE
                        asTryAgainButton(requireView().findViewById(R.id.actionBtn))
                        viewModel.getReservationFromNetwork(reservationId, true, true)
                    }
                    // Unlike the mobile error, the expedited error neither changes the status text
                    // nor the button. It reloads the reservation from the cache instead of the
                    // network.
                    ReservationDetailsScreenState.ExpeditedCheckInError -> {
                        MobileKeyEventHandler.getInstance().onCheckInTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        hideActionProgress()
                        showCheckInErrorSnackbar()
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.VISIBLE
                        viewModel.getReservationFromCache(reservationId)
                    }
                    ReservationDetailsScreenState.MobileCheckOutIsInitiated -> {
                        // The check-out request is pending. The check-in panels and the check-out
                        // button are hidden, and the action button becomes refresh.
                        MobileKeyEventHandler.getInstance().onRequestCheckOut()
                        hideActionProgress()
                        hideAllCheckInPanels()
                        showInitSuccessSnackbar()
                        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.VISIBLE
                        asRefreshReservationButton(requireView().findViewById(R.id.actionBtn))
                        requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).isEnabled = true
                    }
                    ReservationDetailsScreenState.MobileCheckOutSuccess -> {
                        // Reports check-out success with the seconds since viewModel.startTime,
                        // which requestCheckout stamped, then refetches from the network.
                        MobileKeyEventHandler.getInstance().let {
                            it.onSuccessfulCheckOut()
                            it.onCheckOutTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        }

                        hideActionProgress()
                        showCheckOutSuccessSnackbar()
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo).visibility = View.GONE
                        viewModel.getReservationFromNetwork(reservationId, true, true)
                    }
                    ReservationDetailsScreenState.MobileCheckOutError -> {
                        // The check-out button is shown again so the guest can reopen the folio
                        // and retry. The status line shows the check-out failed text.
                        MobileKeyEventHandler.getInstance().onCheckOutTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        hideActionProgress()
                        showCheckOutErrorSnackbar()
                        requireView().findViewById<TextViewPlus>(R.id.reservationStatusView).text =
                            getStateDisplayText(isCheckOutFailed = true)
                        requireView().findViewById<TextViewPlus>(R.id.requestInProgressInfo).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.VISIBLE
                        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.VISIBLE
                        viewModel.getReservationFromNetwork(reservationId, true, true)
                    }
                    is KeyWasCreated -> {
                        // Records the key creation time and hands off to the host. The progress
                        // bar is not hidden here, unlike in the key error branches.
                        MobileKeyEventHandler.getInstance().onKeyCreationTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        listener.keyWasCreated(state.reservationId, state.isAssaAbloy, state.roomNumber)
                    }
                    KeyCreationError -> {
                        // Each key error branch records the elapsed time, hides the progress bar,
                        // lets the host report the error and reloads the reservation from the
                        // cache to redraw the screen.
                        MobileKeyEventHandler.getInstance().onKeyCreationTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        hideActionProgress()
                        listener.keyCreationError()
                        viewModel.getReservationFromCache(reservationId)
                    }
                    KeyCreationErrorCheckedOut -> {
                        // The reservation turned out to be checked out, so the bottom panel is
                        // hidden before the host is told.
                        MobileKeyEventHandler.getInstance().onKeyCreationTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        hideActionProgress()
                        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility =
                            View.GONE
                        listener.reservationCheckedOutError()
                        viewModel.getReservationFromCache(reservationId)
                    }

                    is ErrorSate -> {
                        // Only the host is notified, and the progress bar shown in onViewCreated
                        // stays visible.
                        listener.reservationNotForund()
                    }
                    ReservationDetailsScreenState.KeyCreationErrorOutsideOfProperty -> {
                        // Key creation failed because of location. This uses the same timing,
                        // progress and cache-reload pattern as the other key errors.
                        MobileKeyEventHandler.getInstance().onKeyCreationTime(Seconds.secondsBetween(viewModel.startTime, DateTime.now()).seconds)
                        hideActionProgress()
                        listener.keyCreationErrorOutsideOfProperty()
                        viewModel.getReservationFromCache(reservationId)
                    }
                    // The not-started task states change nothing on screen.
                    else -> Unit
                }
            }
        }
    }

    /**
     * Clears requestUpdateReservation so the next onResume reads the cache, unless an onStop sets
     * the flag again first. It then stamps startTime, which the check-out success and error
     * branches measure from, and sends the request.
     */
    fun requestCheckout() {
        requestUpdateReservation = false
        viewModel.startTime = DateTime.now()
        viewModel.requestMobileCheckOut(reservationId)
    }

    private fun hideNotesSoftInput() {
        // Does nothing when the view is already destroyed or the input method service is
        // unavailable.
        view?.findViewById<EditTextPlus>(R.id.notesView)?.also {
            ContextCompat.getSystemService(it.context, InputMethodManager::class.java)
                ?.hideSoftInputFromWindow(it.applicationWindowToken, 0)
        }
    }

    /**
     * Assigns the texts that do not depend on the reservation. Labels are looked up by key through
     * getIceDescription or IceDescriptions.
     */
    private fun setIceDescriptions() {
        requireView().findViewById<TextViewPlus>(R.id.reservationStatusLabel)
            .text = getIceDescription(context, "stayLabel")
        requireView().findViewById<TextViewPlus>(R.id.roomNumberLabel)
            .text = getIceDescription(context, "roomLabel")
        requireView().findViewById<TextViewPlus>(R.id.guestNameLabel)
            .text = getIceDescription(context, "guestLabel")
        requireView().findViewById<TextViewPlus>(R.id.stayDurationLabel)
            .text = getIceDescription(context, "nightLabel")
        requireView().findViewById<TextViewPlus>(R.id.notesLabel)
            .text = getIceDescription(context, "expeditedCheckInNotes")
        requireView().findViewById<EditTextPlus>(R.id.notesView)
            .setHint(
                getIceDescription(context, "expeditedCheckInNotesHint")
                    .let {
                        // The hint is shown at 80% of the field's text size. An empty hint gets no
                        // span.
                        SpannableString(it).apply {
                            if (it.isNotEmpty()) {
                                setSpan(RelativeSizeSpan(0.8f), 0, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
            )
        requireView().findViewById<TextViewPlus>(R.id.checkInTimeLabel)
            .text = getIceDescription(context, "expeditedCheckInTime")
        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn)
            .text = getIceDescription(context, "reviewFolioActionButton")
        requireView().findViewById<TextViewPlus>(R.id.creditCardPrerequisiteLabel)
            .text = IceDescriptions.get(requireContext(), "creditCardInput", "creditCardRequirementLabel")
        requireView().findViewById<TextViewPlus>(R.id.idVerificationPrerequisiteLabel)
            .text = IceDescriptions.get(
            context,
            "idVerification",
            "idVerificationRequiredLabel"
        )
        requireView().findViewById<TextViewPlus>(R.id.expeditedCheckInPrerequisites)
            .text = getIceDescription(context, "checkInRequirements")
    }

    /**
     * Used for non-reserved states and at startup. It hides the expedited fields, the
     * prerequisites header, both prerequisite panels and the terms checkbox together.
     */
    private fun hideAllCheckInPanels() {
        setExpeditedCheckInFieldsVisibility(false)
        setCheckinPrerequesitesPanelVisibility(false)
        setCreditCardPanelVisibility(false)
        setIdVerificationPanelVisibility(false)
        configureTermsOfStayCheckbox(false)
    }

    /**
     * The header shows when a check-in needs a card decision or ID verification is due. For
     * example, canCheckIn false and no ID requirement hides it, while canCheckIn true with a
     * NotOnFile card shows it.
     */
    private fun setupPrerequesitesHeader(reservation: Reservation) {
        setCheckinPrerequesitesPanelVisibility(
            (reservation.canCheckIn && reservation.creditCardState != CreditCardState.NotRequired)
                    || isIdVerificationRequiredNow(reservation)
        )
    }

    private fun setCheckinPrerequesitesPanelVisibility(isVisible: Boolean) {
        requireView()
            .findViewById<TextViewPlus>(R.id.expeditedCheckInPrerequisites).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Passing isVisible as isExpeditedCheckIn keeps the notice header in step with these fields.
     * Every show or hide of the fields also refreshes the header.
     */
    private fun setExpeditedCheckInFieldsVisibility(isVisible: Boolean) {
        configureReservationDetailsNoticeHeader(isDueIn, isExpeditedCheckIn = isVisible)

        requireView()
            .findViewById<View>(R.id.checkInTimeLabel).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.checkInTimeView).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.notesView).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.notesLabel).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.separator6).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.separator7).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The expedited texts take precedence over the due-in texts. With neither flag the header is
     * hidden and its texts are left as they were.
     */
    private fun configureReservationDetailsNoticeHeader(isDueIn: Boolean, isExpeditedCheckIn: Boolean) {
        requireView()
            .findViewById<View>(R.id.reservationDetailsNoticeHeader).visibility = if (isDueIn || isExpeditedCheckIn) View.VISIBLE else View.GONE

        if (isExpeditedCheckIn) {
            requireView()
                .findViewById<TextViewPlus>(R.id.reservationDetailsNoticeTitle).text =
                getIceDescription(context, "expeditedCheckInNoticeTitle")
            requireView()
                .findViewById<TextViewPlus>(R.id.reservationDetailsNoticeDescription).text =
                getIceDescription(context, "expeditedCheckInNoticeDescription")
        } else if (isDueIn) {
            requireView()
                .findViewById<TextViewPlus>(R.id.reservationDetailsNoticeTitle).text =
                getIceDescription(context, "dueInIntroTitle")
            val reservationDetailsNoticeText = getIceDescription(context, "dueInIntroText")
                .let {
                    // Replaces the first [ ... ] pair, brackets included, with the reservation's
                    // externalId, or with nothing when none is loaded. For example, in "Code [x]
                    // here" the '[' is at 5 and the ']' at 7, so characters 5 to 7 become the id.
                    // A '[' with no later ']' gives -1 and leaves the text unchanged.
                    val openingBracketIndex = it.indexOf('[')
                    val closingBracketIndex = it.indexOf(']', openingBracketIndex + 1)

                    if (openingBracketIndex < closingBracketIndex) {
                        StringBuilder(it).replace(
                            openingBracketIndex, /* Include opening bracket */
                            closingBracketIndex + 1, /* Include closing bracket */
                            viewModel.reservationState.value?.externalId ?: ""
                        )
                    } else {
                        StringBuilder(it)
                    }
                }
            requireView()
                .findViewById<TextViewPlus>(R.id.reservationDetailsNoticeDescription).text = reservationDetailsNoticeText
        }

        // The texts are read back from the views, so text left from an earlier call also counts.
        // If both are blank, the header is hidden even when a flag asked for it.
        val title = requireView()
            .findViewById<TextViewPlus>(R.id.reservationDetailsNoticeTitle).text
        val description = requireView()
            .findViewById<TextViewPlus>(R.id.reservationDetailsNoticeDescription).text
        if (title.isNullOrBlank() and description.isNullOrBlank()) {
            requireView()
                .findViewById<View>(R.id.reservationDetailsNoticeHeader).visibility = View.GONE
        }
    }

    /**
     * ID verification must be resolved before check in when required flag is set and:
     * a) either the hotel check in time is not yet set, or
     * b) the hotel check in time is set and the reservation is due in.
     */
    private fun isIdVerificationRequiredNow(reservation: Reservation) =
        reservation.idVerificationRequirement != IdVerificationRequirement.NOT_REQUIRED && (hotelCheckInDateTime == null || isDueIn)

    private fun setupIdVerificationPanel(reservation: Reservation) {
        when {
            // When the hotel check-in time is not set, the ID panel follows the requirement. When
            // check-in time is still in the future, it hides the prerequisites header that
            // setupPrerequesitesHeader may have shown, and the ID panel's visibility is left as it
            // was.
            hotelCheckInDateTime?.isAfterNow == true -> {
                setCheckinPrerequesitesPanelVisibility(false)
            }
            else -> {
                setIdVerificationPanelVisibility(isIdVerificationRequiredNow(reservation))
            }
        }

        (requireView() as View)
            .findViewById<LinearLayout>(R.id.idVerificationPanel)
            .apply {
                // The click starts the ID flow for the reservation's requirement. The isEnabled
                // value set at the end of this method decides whether clicks get through.
                setOnClickListener {
                    startIdVerificationFlowActivity(reservation.idVerificationRequirement)
                }
            }

        with(requireView().findViewById<TextViewPlus>(R.id.idVerificationPrerequisiteStateView)) {
            // Any state other than NOT_VERIFIED, such as VERIFIED or DOCUMENTS_CAPTURED, shows the
            // verified text in green.
            if (reservation.idVerificationState != IdVerificationState.NOT_VERIFIED) {
                text = IceDescriptions.get(context, "idVerification", "isVerified")
                setTextColor(ResourcesCompat.getColor(resources, R.color.green, requireActivity().theme))
            } else {
                text = IceDescriptions.get(context, "idVerification", "idNotVerified")
                setTextColor(ResourcesCompat.getColor(resources, R.color.red, requireActivity().theme))
            }
        }

        // Each requirement has its own target state: VALIDATE_INCODE needs VERIFIED and CAPTURE
        // needs DOCUMENTS_CAPTURED. For example, CAPTURE with DOCUMENTS_CAPTURED makes both values
        // false and disables the panel, and so does any other requirement.
        val needsInCodeValidation =
            reservation.idVerificationRequirement == IdVerificationRequirement.VALIDATE_INCODE && reservation.idVerificationState != IdVerificationState.VERIFIED
        val needsDocumentsCaptured =
            reservation.idVerificationRequirement == IdVerificationRequirement.CAPTURE && reservation.idVerificationState != IdVerificationState.DOCUMENTS_CAPTURED

        requireView()
            .findViewById<LinearLayout>(R.id.idVerificationPanel)
            .apply {
                // A pending check-in always locks the panel, whatever the verification state.
                isEnabled = !reservation.isCheckInInProgress && (needsDocumentsCaptured || needsInCodeValidation)
            }
    }

    private fun setupCreditCardPanel(reservation: Reservation) {
        // Maps each card state to attached and clickable values. For example, NotOnFile with
        // manual entry allowed shows red and is clickable, OnFile with entry allowed shows green
        // and is locked, and ManualCcEntryIsSet shows green and stays clickable so the card can be
        // changed.
        when (reservation.creditCardState) {
            CreditCardState.NotRequired -> setCreditCardPanelVisibility(false)
            CcIsNotOnFileAndManualEntryDenied -> setCreditCardPrerequesites(reservation.canCheckIn, false, false)
            CcIsOnFileAndManualEntryDenied -> setCreditCardPrerequesites(reservation.canCheckIn, true, false)
            CcIsNotOnFileAndManualEntryAllowed -> setCreditCardPrerequesites(reservation.canCheckIn, false, true)
            is CcIsOnFileAndManualEntryAllowed -> setCreditCardPrerequesites(reservation.canCheckIn, true, false)
            is CreditCardState.ManualCcEntryIsSet -> setCreditCardPrerequesites(reservation.canCheckIn, true, true)
        }

        // A pending check-in overrides the clickable value chosen above.
        if (reservation.isCheckInInProgress) {
            (requireView() as View)
                .findViewById<LinearLayout>(R.id.creditCardPanel)
                .apply {
                    isEnabled = false
                }
        }
    }

    private fun setCreditCardPrerequesites(canCheckIn: Boolean, ccAttached: Boolean, clickable: Boolean) {
        // The card panel and its separator show only while the reservation can be checked in by
        // mobile. The text and color still follow ccAttached.
        setCreditCardPanelVisibility(canCheckIn)
        (requireView() as View)
            .findViewById<TextViewPlus>(R.id.creditCardPrerequisiteStateView).text = if (ccAttached) {
            IceDescriptions.get(requireContext(), "creditCardInput", "creditCardAttached")
        } else {
            IceDescriptions.get(requireContext(), "creditCardInput", "creditCardNotAttached")
        }
        val color = if (ccAttached) {
            R.color.green
        } else {
            R.color.red
        }
        (requireView() as View)
            .findViewById<TextViewPlus>(R.id.creditCardPrerequisiteStateView).setTextColor(
                ResourcesCompat.getColor(resources, color, requireActivity().theme)
            )

        (requireView() as View)
            .findViewById<LinearLayout>(R.id.creditCardPanel)
            .apply {
                isEnabled = clickable
            }
    }

    override fun onResume() {
        super.onResume()

        // Reported on every resume, before the reservation load is requested.
        MobileKeyEventHandler.getInstance().onReservationDetailsScreen(requireActivity())

        // The flag is consumed here, so only the first resume after creation or after an onStop
        // fetches from the network.
        if (requestUpdateReservation) {
            requestUpdateReservation = false
            viewModel.getReservationFromNetwork(reservationId, true, false)
        } else {
            viewModel.getReservationFromCache(reservationId)
        }
    }

    override fun onStop() {
        super.onStop()
        // Any return after the fragment was stopped, for example from the card form or the folio,
        // triggers a network refresh in onResume.
        requestUpdateReservation = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses the time picker so it does not outlive the view, then resets the view model's
        // screen state.
        popupWindow?.dismiss()
        viewModel.resetScreenState()
    }

    /**
     * Kept in the view model, so the chosen time survives view recreation.
     * updateExpeditedCheckInDateTimeView and the picker's done button write it.
     */
    private var expeditedCheckInWindow: DateTime
        get() = viewModel.expeditedCheckInWindow
        set(value) {
            viewModel.expeditedCheckInWindow = value
        }

    /**
     * These getters delegate to the view model on every read, so two reads may differ if the view
     * model's data changed in between.
     */
    private val isExpeditedCheckInAllowedNow: Boolean
        get() = viewModel.isExpeditedCheckInAllowedNow()

    private val hotelCheckInDateTime: DateTime?
        get() = viewModel.getHotelCheckInDateTime()

    private val isDueIn: Boolean
        get() = viewModel.isDueIn()

    private val isKeyActivationGeofenced: Boolean
        get() = viewModel.isKeyActivationGeofenced()

    /**
     * Holds the most recently opened time picker. Each opening replaces it, and onDestroyView
     * dismisses it.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Moves the window to the latest of itself, the hotel check-in time and
     * IceCalendarManager.getTrimmedInstance(). For example, a 14:00 window with hotel check-in at
     * 15:00 becomes 15:00, then moves again only if the trimmed instance is later.
     */
    private fun updateExpeditedCheckInDateTimeView() {
        hotelCheckInDateTime?.apply {
            if (expeditedCheckInWindow.isBefore(this)) {
                expeditedCheckInWindow = this
            }
        }
        IceCalendarManager.getTrimmedInstance().apply {
            if (expeditedCheckInWindow.isBefore(this)) {
                expeditedCheckInWindow = this
            }
        }

        requireView().findViewById<TextViewPlus>(R.id.checkInTimeView).text =
            IceCalendarManager.printTimeWithLocale(requireContext(), expeditedCheckInWindow)
    }

    @SuppressLint("InflateParams")
    private val timeFiledClickListener = View.OnClickListener {
        hideNotesSoftInput()

        // Clamps the window before the picker is seeded, so the picker never starts before the
        // allowed time.
        updateExpeditedCheckInDateTimeView()

        val popupView = layoutInflater.inflate(R.layout.time_picker_popup_layout, null, false)

        val minimumRequiredPopupWindowWidth = resources.getInteger(R.integer.time_picker_popup_width)
        val minimumRequiredPopupWindowHeight = resources.getInteger(R.integer.time_picker_popup_height)

        // The popup size comes from dp integer resources and is capped at the window's decor size.
        // For example, 360 dp at density 3 is 1080 px, which a 1000 px wide window reduces to
        // 1000.
        val widthPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            minimumRequiredPopupWindowWidth.toFloat(),
            resources.displayMetrics
        ).toInt().coerceAtMost(requireActivity().window.decorView.width)

        val heightPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            minimumRequiredPopupWindowHeight.toFloat(),
            resources.displayMetrics
        ).toInt().coerceAtMost(requireActivity().window.decorView.height)

        val focusable = true

        popupWindow = PopupWindowPlus(popupView, widthPixels, heightPixels, focusable)

        val timePicker = popupView.findViewById<TimePicker>(R.id.timePickerPopupLayout_timePicker)
        // build is called before the picker's outsideArea and doneButton are used below.
        timePicker.build()

        val hotelCheckInDate = hotelCheckInDateTime
        timePicker.outsideArea.setOnClickListener { popupWindow?.dismiss() }

        // Without a hotel check-in time, the picker is limited to the window's own day from 00:00
        // to 23:59. With one, it starts at the hotel check-in time. For example, check-in at 15:00
        // and a 17:30 window show 17:30 on the hotel's date, with a range of 15:00 to 23:59.
        if (hotelCheckInDate == null) {
            timePicker.setTime(expeditedCheckInWindow)
            timePicker.restrictedStartTime = expeditedCheckInWindow.withTimeAtStartOfDay()
            timePicker.restrictedEndTime = expeditedCheckInWindow.withHourOfDay(23).withMinuteOfHour(59)
        } else {
            timePicker.setTime(hotelCheckInDate.withTime(expeditedCheckInWindow.toLocalTime()))
            timePicker.restrictedStartTime = hotelCheckInDate
            timePicker.restrictedEndTime = hotelCheckInDate.withHourOfDay(23).withMinuteOfHour(59)
        }

        // Called after both bounds have been assigned.
        timePicker.setTimeRestrictions()

        // Stores the picked time, closes the popup, then clamps and redisplays. A pick earlier
        // than the allowed time is pushed forward by the clamp.
        timePicker.doneButton.setOnClickListener {
            expeditedCheckInWindow = timePicker.dateTime
            popupWindow?.dismiss()
            updateExpeditedCheckInDateTimeView()
        }

        // popupWindow was assigned just above, so this branch always runs here.
        if (popupWindow != null) {
            // Removing the default background of the popup window
            popupWindow!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            popupWindow!!.isOutsideTouchable = true

            // clippingEnabled -> Window can utilize full screen (allowed to be laid out inside the screen decorations)
            popupWindow!!.isClippingEnabled = false
            // Centered over this fragment's view.
            popupWindow!!.showAtLocation(view, Gravity.CENTER, 0, 0)
        }
    }

    /**
     * Hides the terms checkbox and both buttons behind the progress bar while the bottom panel
     * stays visible.
     */
    private fun showActionProgress() {
        configureTermsOfStayCheckbox(false)
        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility = View.VISIBLE
        requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).visibility = View.GONE
        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.actionProgressBar).visibility = View.VISIBLE
    }

    /**
     * Always hides the terms checkbox. Callers that need it call
     * configureTermsOfStayCheckbox(true) after this method. The check-out button reappears only if
     * the loaded reservation can check out.
     */
    private fun hideActionProgress() {
        configureTermsOfStayCheckbox(false)
        requireView().findViewById<LinearLayout>(R.id.bottomButtonKeyPanel).visibility = View.VISIBLE
        requireView().findViewById<ActiveButtonPlus>(R.id.actionBtn).visibility = View.VISIBLE
        requireView().findViewById<ActiveButtonPlus>(R.id.checkoutBtn).visibility =
            if (viewModel.reservationState.value?.canCheckOut == true) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.actionProgressBar).visibility = View.GONE
    }

    private fun configureTermsOfStayCheckbox(configure: Boolean) {
        // Returns true only when asked to configure, a reservation is loaded, its tosUrl is
        // non-empty and the label contains both '[' and ']'. Any failed step leaves the checkbox
        // disabled and hidden.
        val enableTermsOfStayCheckbox = if (configure) {
            viewModel.reservationState.value?.let { reservation ->
                reservation.hotel.tosUrl?.let {
                    if (it.isNotEmpty()) {
                        val termsOfStayLabelString =
                            getIceDescription(context, "tosLabel").replace("\"Hotel Name\"", reservation.hotel.name ?: "")

                        val termsOfStay = SpannableStringBuilder(termsOfStayLabelString)

                        val startIndex = termsOfStayLabelString.indexOfFirst {
                            it == '['
                        }

                        val endIndex = termsOfStayLabelString.indexOfLast {
                            it == ']'
                        }

                        // The link spans from the first '[' to the last ']'. For example, "Accept
                        // [terms]" has '[' at 7 and ']' at 13. Deleting 13 and then 7 leaves
                        // "Accept terms" with the span covering characters 7 to 12, the word
                        // terms.
                        if (startIndex >= 0 && endIndex >= 0) {
                            termsOfStay.setSpan(
                                URLSpan(it),
                                startIndex,
                                endIndex,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                            requireView().findViewById<TextViewPlus>(R.id.termsOfStayLabel).text =
                                termsOfStay.delete(endIndex, endIndex + 1).delete(startIndex, startIndex + 1)

                            true
                        } else false
                    } else false
                } ?: false
            } ?: false
        } else false

        // isEnabled is what other code reads. The request button treats a disabled checkbox as no
        // terms to accept, and the label toggles only an enabled one.
        requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox).isEnabled = enableTermsOfStayCheckbox

        if (enableTermsOfStayCheckbox) {
            requireView().findViewById<TextViewPlus>(R.id.termsOfStayLabel).visibility = View.VISIBLE
            requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextViewPlus>(R.id.termsOfStayLabel).visibility = View.GONE
            requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox).visibility = View.GONE
        }
    }

    /**
     * Routes the action button to mobile or expedited check-in. The request goes out only when no
     * terms are required or the box is checked; otherwise the terms row flashes red.
     */
    private fun asRequestCheckInButton(actionBtnView: ButtonPlus, mobileCheckInEnabled: Boolean) {
        actionBtnView.apply {
            visibility = View.VISIBLE
            text = getIceDescription(context, "requestCheckInActionButton")
            setOnClickListener {
                hideNotesSoftInput()
                if (!requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox).isEnabled || requireView().findViewById<MaterialCheckBox>(R.id.termsOfStayCheckbox).isChecked) {
                    requireView().findViewById<LinearLayout>(R.id.idVerificationPanel).isEnabled = false
                    requireView().findViewById<LinearLayout>(R.id.creditCardPanel).isEnabled = false
                    // The success and error branches measure elapsed seconds from this stamp.
                    viewModel.startTime = DateTime.now()
                    if (mobileCheckInEnabled) {
                        viewModel.requestMobileCheckIn(reservationId)
                    } else {
                        // Clamps the chosen time again before sending, since time may have passed
                        // since it was picked.
                        updateExpeditedCheckInDateTimeView()
                        viewModel.requestExpeditedCheckIn(
                            reservationId,
                            expeditedCheckInWindow.toDate(),
                            requireView().findViewById<EditTextPlus>(R.id.notesView).text?.toString() ?: ""
                        )
                    }
                } else {
                    // Makes sure the checkbox is visible before its container flashes from red to
                    // transparent over the long animation time.
                    configureTermsOfStayCheckbox(true)
                    ResourcesCompat.getColor(resources, R.color.red, requireActivity().theme).also { fromColor ->
                        ResourcesCompat.getColor(resources, android.R.color.transparent, requireActivity().theme).also { toColor ->
                            ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor).also {
                                it.duration = resources.getInteger(android.R.integer.config_longAnimTime).toLong()
                                it.addListener(TermsOfStayAnimatorListener(this@ReservationDetailsFragment))
                                it.addUpdateListener { valueAnimator ->
                                    this@ReservationDetailsFragment.view?.findViewById<LinearLayout>(R.id.termsOfStayContainer)?.setBackgroundColor(valueAnimator.animatedValue as Int)
                                }
                            }.start()
                        }
                    }
                }
            }
        }
    }

    /**
     * The button only asks the view model to update the reservation. The resulting state decides
     * what is shown next.
     */
    private fun asRefreshReservationButton(actionBtnView: ButtonPlus) {
        actionBtnView.apply {
            visibility = View.VISIBLE
            text = getIceDescription(context, "refreshReservationActionButton")
            setOnClickListener {
                viewModel.updateReservation(reservationId)
            }
        }
    }

    /**
     * Retries mobile check-in directly, without checking the terms box, and locks the card and ID
     * panels first.
     */
    private fun asTryAgainButton(actionBtnView: ButtonPlus) {
        actionBtnView.apply {
            visibility = View.VISIBLE
            text = getIceDescription(context, "tryAgainActionButton")
            setOnClickListener {
                requireView().findViewById<LinearLayout>(R.id.idVerificationPanel).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.creditCardPanel).isEnabled = false
                viewModel.requestMobileCheckIn(reservationId)
            }
        }
    }

    /**
     * On a geofenced reservation with device location off, the location access activity opens
     * first. Its launcher re-clicks this button on success, so the key is then created without a
     * second tap.
     */
    private fun asActivateKeyButton(actionBtnView: ButtonPlus) {
        actionBtnView.apply {
            visibility = View.VISIBLE
            text = getIceDescription(context, "activateKeyActionButton")
            setOnClickListener {
                val locationEnabled = IceLocationManager.getInstance().isLocationEnabledInDevice(it.context, true)
                if (isKeyActivationGeofenced && !locationEnabled) {
                    locationAccessLauncher.launch(Unit)
                } else {
                    // The key creation branches measure elapsed seconds from this stamp.
                    viewModel.startTime = DateTime.now()
                    viewModel.createKey(reservationId)
                }
            }
        }
    }

    /**
     * Opens the digital key screen for an existing key, passing the lock type and room number with
     * both trailing flags false.
     */
    private fun asAccessKeyButton(
        actionBtnView: ButtonPlus,
        isAssaAbloy: Boolean,
        roomNumber: String
    ) {
        actionBtnView.apply {
            visibility = View.VISIBLE
            text = getIceDescription(context, "accessKeyActionButton")
            setOnClickListener {
                startActivity(
                    DigitalKeyActivity.startActivityIntent(
                        requireContext(),
                        reservationId,
                        isAssaAbloy,
                        roomNumber,
                        false,
                        false
                    )
                )
            }
        }
    }

    /**
     * The card panel and separator8 below it always change visibility together.
     */
    private fun setCreditCardPanelVisibility(isVisible: Boolean) {
        requireView()
            .findViewById<View>(R.id.creditCardPanel).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.separator8).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * The ID panel and separator9 below it always change visibility together.
     */
    private fun setIdVerificationPanelVisibility(isVisible: Boolean) {
        requireView()
            .findViewById<View>(R.id.idVerificationPanel).visibility = if (isVisible) View.VISIBLE else View.GONE
        requireView()
            .findViewById<View>(R.id.separator9).visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Fills the stay, hotel, room, guest and nights fields from the reservation, then refreshes
     * the expedited check-in time view.
     */
    private fun updateReservationDetails(reservation: Reservation) {
        // Stay data
        with(requireView().findViewById<TextViewPlus>(R.id.stayTime)) {
            text = printPeriodStringTo(
                reservation.checkInTime,
                reservation.checkOutTime,
                requireContext(),
                reservation.parseHotelTimeZone()
            )
        }

        // Hotel data
        requireView().findViewById<TextViewPlus>(R.id.hotelNameView).text = reservation.hotel.name
        requireView().findViewById<TextViewPlus>(R.id.hotelCityView).text = reservation.hotel.city

        // Room data
        listOf(reservation.roomNumber, reservation.roomDescription).filter {
            !it.isNullOrBlank()
        }.joinToString(" ").also {
            if (it.isNotBlank()
                && (reservation.state == CHECKED_IN)
            ) {
                requireView().findViewById<Group>(R.id.roomSection).visibility = View.VISIBLE
                requireView().findViewById<TextViewPlus>(R.id.roomNumberView).text = it
            } else {
                requireView().findViewById<Group>(R.id.roomSection).visibility = View.GONE
            }
        }

        with(requireView()
            .findViewById<TextViewPlus>(R.id.guestNameView)) {
            text = reservation.fullGuestName
        }

        with(requireView()
            .findViewById<TextViewPlus>(R.id.stayDurationView)) {
            // Nights are counted in the hotel's time zone from the check-in and check-out times.
            text = countNightsUntil(
                reservation.checkInTime,
                reservation.checkOutTime,
                reservation.parseHotelTimeZone()
            ).toString()
        }

        // Shows the clamped window even while the expedited fields are hidden, so the value is
        // ready when they appear.
        updateExpeditedCheckInDateTimeView()
    }

    private fun showInitSuccessSnackbar() {
        // Success banners use green with white text. The error banners below use orange with 75%
        // black text. All five go through the host's showSnackbar.
        listener.showSnackbar(
            getIceDescription(context, "bannerSuccessTitle"),
            R.color.green,
            R.color.white
        )
    }

    private fun showCheckInSuccessSnackbar() {
        listener.showSnackbar(
            getIceDescription(context, "bannerSuccessCheckIn"),
            R.color.green,
            R.color.white
        )
    }

    private fun showCheckOutSuccessSnackbar() {
        listener.showSnackbar(
            getIceDescription(context, "bannerCheckOutSuccess"),
            R.color.green,
            R.color.white
        )
    }

    private fun showCheckInErrorSnackbar() {
        listener.showSnackbar(
            getIceDescription(context, "bannerErrorFrontDeskTitle"),
            R.color.orange,
            R.color.black_75_percent
        )
    }

    private fun showCheckOutErrorSnackbar() {
        listener.showSnackbar(
            getIceDescription(context, "bannerCheckOutErrorFrontDesk"),
            R.color.orange,
            R.color.black_75_percent
        )
    }

    /**
     * Assigned in onAttach, which runs before onCreate and onViewCreated, so every handler can use
     * it.
     */
    private lateinit var listener: ReservationDetailsFragmentListener

    /**
     * Implemented by the host context. It receives navigation requests, banners and the key
     * creation and lookup results this fragment cannot handle itself.
     */
    interface ReservationDetailsFragmentListener {
        fun showCreditCardForm(reservationId: String)

        fun showReservationFolio(reservationId: String)

        fun showSnackbar(text: String, @ColorRes backgroundColorRes: Int, @ColorRes textColorRes: Int)

        fun keyWasCreated(
            reservationId: String,
            isAssaAbloy: Boolean,
            roomNumber: String
        )

        fun keyCreationError()

        fun keyCreationErrorOutsideOfProperty()

        fun reservationCheckedOutError()

        fun reservationNotForund()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails fast with RuntimeException when the host does not implement the listener.
        listener = context as? ReservationDetailsFragmentListener ?: throw RuntimeException("$context must implement ReservationDetailsFragmentListener")
    }

    private fun getStateDisplayText(
        state: AllatroReservationState? = null,
        isCheckInInProgress: Boolean = false,
        isCheckInFailed: Boolean = false,
        isCheckOutInProgress: Boolean = false,
        isCheckOutFailed: Boolean = false
    ): String =
        when {
            isCheckInInProgress -> getIceDescription(context, "statusCheckInRequested")
            isCheckInFailed -> getIceDescription(context, "statusCheckInFailed")
            isCheckOutInProgress -> getIceDescription(context, "statusCheckOutRequested")
            isCheckOutFailed -> getIceDescription(context, "statusCheckOutFailed")
            else -> {
                when (state) {
                    RESERVED, PRE_CHECKED_IN, PENDING -> getIceDescription(context, "statusNotCheckedIn")
                    CHECKED_IN -> getIceDescription(context, "statusCheckedIn")
                    ARCHIVED, CHECKED_OUT, CANCELED -> getIceDescription(
                        context,
                        "statusCheckedOut"
                    )
                    else -> "$state"
                }
            }
        }

    /**
     * Registered as a field initializer, so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. A true result refetches from the network with default
     * arguments.
     */
    private val idVerificationLauncher = registerForActivityResult(IdVerificationFlowActivity.IdVerificationFlowContract()) {
        if (it)
            viewModel.getReservationFromNetwork(reservationId)
    }

    private fun startIdVerificationFlowActivity(idVerificationRequirement: IdVerificationRequirement) {
        // The flow's boolean flag is true only for the VALIDATE_INCODE requirement.
        idVerificationLauncher.launch(
            IdVerificationFlowActivity.IdVerificationFlowParameters(reservationId, idVerificationRequirement == IdVerificationRequirement.VALIDATE_INCODE)
        )
    }

    /**
     * When location access is granted, the action button's click runs again, retrying key
     * activation. Nothing happens if the view is already gone.
     */
    private val locationAccessLauncher = registerForActivityResult(RequestLocationAccessActivity.RequestLocationAccessContract()) {
        if (it)
            view?.findViewById<ActiveButtonPlus>(R.id.actionBtn)?.callOnClick()
    }

    companion object {
        /**
         * Key for the reservation id argument, written by createForReservationWithId and read in
         * onCreate.
         */
        private const val ARGS_RESERVATION_ID = "ARGS_RESERVATION_ID"
        const val FRAGMENT_TAG = "RESERVATION_DETAILS_FRAGMENT_TAG"

        /**
         * Puts the id into the arguments bundle, so it is still available in onCreate when the
         * fragment is recreated.
         */
        fun createForReservationWithId(reservationId: String): ReservationDetailsFragment {
            return ReservationDetailsFragment()
                .apply {
                    arguments = Bundle().apply {
                        putString(ARGS_RESERVATION_ID, reservationId)
                    }
                }
        }
    }
}
