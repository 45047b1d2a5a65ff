/*
 * Shows a checked-in reservation's folio and drives the check-out confirmation. The view model,
 * built with the reservation persister, loads the folio and e-mails it. The fragment observes its
 * screenState and redraws the room, the error, the day-by-day lines and the balance. On confirm it
 * either asks the host to check out at once or waits for the e-mail result first. The reservation
 * id comes only from the arguments that createForReservationWithId sets.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.constants.IDNodes
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.mobilekey.util.parseHotelTimeZone
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.allatro.mobilesdk.digitalkey.api.MoneyAmount
import java.io.IOException
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Currency

/**
 * The folio of a checked-in reservation (its charges by day and the balance) and the check-out:
 * the guest may have the folio e-mailed, confirms, and the host then checks the guest out.
 */
class ReservationFolioFragment : Fragment(R.layout.fragment_reservation_folio) {

    interface ReservationFolioFragmentListener {
        fun requestCheckout()
    }

    private lateinit var reservationId: String
    private lateinit var listener: ReservationFolioFragmentListener
    private val theme by lazy { IceThemeUtils(context) }
    /**
     * ViewModelProvider calls the factory only when no instance exists for this fragment. After
     * recreation it returns the same view model with its loaded state.
     */
    private val viewModel: ReservationFolioViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = ReservationFolioViewModel(
                requireActivity().application,
                IceApp.get(requireContext()).iceAllatroGlue.mobileKeyStatePersister
            ) as T
        })[ReservationFolioViewModel::class.java]
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as? ReservationFolioFragmentListener
            ?: throw RuntimeException("$context must implement ReservationFolioFragmentListener")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throwing here makes a fragment built without createForReservationWithId fail as soon as
        // it is created.
        reservationId = arguments?.getString(ARGS_RESERVATION_ID)
            ?: throw IllegalStateException("Can't show the folio without reservation id")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextViewPlus>(R.id.folioAcceptChargesLabel).text = text(IDNodes.ID_MOBILE_KEY_FOLIO_ACCEPT_CHARGES)
        view.findViewById<TextViewPlus>(R.id.folioTotalLabel).text = text(IDNodes.ID_MOBILE_KEY_FOLIO_TOTAL_CHARGES)
        view.findViewById<EditTextPlus>(R.id.folioEmailEditText).hint = text(IDNodes.ID_MOBILE_KEY_FOLIO_EMAIL_HINT)
        view.findViewById<ActiveButtonPlus>(R.id.folioCheckOutBtn).apply {
            text = text(IDNodes.ID_MOBILE_KEY_CHECK_OUT_ACTION_BUTTON)
            background = theme.rectRoundCornerActiveColor(context)
            setOnClickListener { confirmCheckOut() }
        }
        // Every emission resets the progress bar and the button, so check-out cannot be tapped
        // again while loading.
        viewModel.screenState.observe(viewLifecycleOwner) { state ->
            view.findViewById<ProgressBar>(R.id.folioProgressBar).visibility = if (state.isLoading) View.VISIBLE else View.GONE
            view.findViewById<ActiveButtonPlus>(R.id.folioCheckOutBtn).isEnabled = !state.isLoading
            // The folio is read with peekContent, so it is redrawn on every emission, including
            // after the view is recreated.
            state.folioLoadResult?.peekContent()?.let(::showFolio)
            // The e-mail result is taken with getContentIfNotHandled and only once it is no longer
            // loading. A success then leads to one check-out request, and a failure leads to the
            // error dialog.
            state.emailFolioResult?.getContentIfNotHandled()?.takeIf { !it.isLoading }?.let { result ->
                if (result.error == null) listener.requestCheckout() else showEmailError()
            }
        }
        // Only the first view triggers a load; a recreated view reuses the state the view model
        // already holds.
        if (viewModel.screenState.value == null) viewModel.reloadFolio(reservationId)
    }

    override fun onResume() {
        super.onResume()
        activity?.let { MobileKeyEventHandler.getInstance().onReservationFolioScreen(it) }
    }

    private fun text(node: String) = getIceDescription(context, node)

    private fun showFolio(result: ReservationFolioViewModel.FolioLoadResult) {
        val view = requireView()
        // Null when no reservation is loaded. A missing room number leaves just the label, with
        // the trailing space trimmed.
        view.findViewById<TextViewPlus>(R.id.folioRoomView).text =
            result.reservation?.let { "${text(IDNodes.ID_MOBILE_KEY_FOLIO_ROOM_LABEL)} ${it.roomNumber.orEmpty()}".trim() }
        view.findViewById<TextViewPlus>(R.id.folioErrorView).apply {
            text = if (result.error is IOException) text(IDNodes.ID_MOBILE_KEY_FOLIO_CHECKOUT_CONNECTIVITY_ERROR_MESSAGE) else ""
            visibility = if (result.error != null) View.VISIBLE else View.GONE
        }
        val lines = view.findViewById<LinearLayout>(R.id.folioLines)
        // Cleared first so that repeated emissions don't add the lines twice. With no folio, the
        // method stops right after clearing.
        lines.removeAllViews()
        val folio = result.folio ?: return
        // Uses the MEDIUM date style of the default locale. When a reservation is loaded, the time
        // zone comes from parseHotelTimeZone, so dates are formatted in that zone.
        val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM).apply {
            result.reservation?.let { timeZone = it.parseHotelTimeZone() }
        }
        // Each section adds a date line with no amount, then one line per bill item. A missing
        // item description shows as empty text.
        folio.sections.forEach { section ->
            addLine(lines, dateFormat.format(section.date), null)
            section.billItems.forEach { addLine(lines, it.itemDescription.orEmpty(), it.amount) }
        }
        view.findViewById<TextViewPlus>(R.id.folioTotalView).text = format(folio.currentBalance)
    }

    private fun addLine(lines: LinearLayout, description: String, amount: MoneyAmount?) {
        // Inflated with attachToRoot false so it gets the LinearLayout's layout params, then added
        // explicitly.
        layoutInflater.inflate(R.layout.item_folio_line, lines, false).apply {
            findViewById<TextViewPlus>(R.id.folioLineDescription).text = description
            findViewById<TextViewPlus>(R.id.folioLineAmount).text = amount?.let(::format).orEmpty()
            lines.addView(this)
        }
    }

    /**
     * Uses the default locale's currency format, and a valid currency code replaces the locale's
     * currency. For example, EUR with amount 12.5 under a US locale gives €12.50. An unknown code
     * throws inside runCatching, which swallows it and keeps the locale's currency.
     */
    private fun format(amount: MoneyAmount): String = NumberFormat.getCurrencyInstance().apply {
        amount.currencyCode?.let { runCatching { currency = Currency.getInstance(it) } }
    }.format(amount.amount)

    /**
     * Asks before checking out; with an e-mail address given the folio is sent there first.
     */
    private fun confirmCheckOut() {
        AlertDialog.Builder(requireContext())
            .setTitle(text(IDNodes.ID_MOBILE_KEY_FOLIO_CONFIRM_TITLE))
            .setMessage(text(IDNodes.ID_MOBILE_KEY_FOLIO_CONFIRM_DESCRIPTION))
            .setNegativeButton(text(IDNodes.ID_MOBILE_KEY_FOLIO_CONFIRM_CANCEL), null)
            .setPositiveButton(text(IDNodes.ID_MOBILE_KEY_FOLIO_CONFIRM_CONTINUE)) { _, _ ->
                val email = requireView().findViewById<EditTextPlus>(R.id.folioEmailEditText).text?.toString().orEmpty().trim()
                // The address is trimmed, so an entry of only blanks counts as none. With an
                // address, check-out waits for the e-mail result, which the screenState observer
                // handles.
                if (email.isEmpty()) listener.requestCheckout() else viewModel.emailFolio(reservationId, email)
            }
            .show()
    }

    /** The folio could not be sent: the guest may check out anyway. */
    private fun showEmailError() {
        AlertDialog.Builder(requireContext())
            .setTitle(text(IDNodes.ID_MOBILE_KEY_FOLIO_EMAIL_ERROR_TITLE))
            .setMessage(text(IDNodes.ID_MOBILE_KEY_FOLIO_EMAIL_ERROR_DESCRIPTION))
            .setNegativeButton(text(IDNodes.ID_MOBILE_KEY_FOLIO_EMAIL_ERROR_CANCEL), null)
            .setPositiveButton(text(IDNodes.ID_MOBILE_KEY_FOLIO_EMAIL_ERROR_CONTINUE)) { _, _ -> listener.requestCheckout() }
            .show()
    }

    companion object {
        private const val ARGS_RESERVATION_ID = "ARGS_RESERVATION_ID"

        /**
         * The only way to pass the reservation id that onCreate requires.
         */
        fun createForReservationWithId(reservationId: String): ReservationFolioFragment =
            ReservationFolioFragment().apply {
                arguments = Bundle().apply { putString(ARGS_RESERVATION_ID, reservationId) }
            }
    }
}
