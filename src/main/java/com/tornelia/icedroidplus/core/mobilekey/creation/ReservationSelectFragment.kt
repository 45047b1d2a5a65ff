/*
 * Shows the user's reservations in three sections (checked in, upcoming, past) so the user can
 * pick one, or switch to manual import. onAttach takes the host activity as the listener that
 * receives every outcome. onViewCreated fills texts, builds the sectioned adapter and binds it to
 * the list, then observes two view-model streams: screen states drive the refresh spinner and the
 * empty view, and reservation lists are split into the sections. Loading starts in onStart and
 * again on each swipe-to-refresh. The adapter and the three section fields are shared state, so
 * initSectionedAdapter must run before initReservationsList and before any list arrives.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager
import com.tornelia.icedroidplus.core.mobilekey.persistence.Reservation
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.ActivityAccess
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.widget.EmptyRecyclerView
import com.tornelia.icedroidplus.core.widget.ListItemsGapDecoration
import com.allatro.mobilesdk.digitalkey.api.AllatroReservationState
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

class ReservationSelectFragment : Fragment() {

    /**
     * Callbacks the host activity must implement; onAttach rejects any context that does not.
     */
    interface ReservationSelectFragmentListener {
        fun reservationSelected(reservationId: String)
        fun manualImportSelected()
        fun reservationsLoadFailed(error: Throwable)
    }

    /**
     * Scoped to this fragment through ViewModelProvider, so the same instance is returned on later
     * calls for as long as the fragment's store keeps it; the factory passes the application plus
     * the persister and logger held by IceApp's glue object.
     */
    private val viewModel: ReservationSelectViewModel by lazy {
        val factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return ReservationSelectViewModel(
                    requireActivity().application,
                    IceApp.get(requireActivity().application).iceAllatroGlue.mobileKeyStatePersister,
                    IceApp.get(requireActivity().application).iceAllatroGlue.logger
                ) as T
            }
        }
        ViewModelProvider(this, factory).get(ReservationSelectViewModel::class.java)
    }

    /**
     * Built lazily from the fragment's context at first use, which happens during onViewCreated.
     */
    private val theme: IceThemeUtils by lazy {
        IceThemeUtils(context)
    }
    private var sectionedReservationsListAdapter: SectionedRecyclerViewAdapter? = null
    private var listener: ReservationSelectFragmentListener? = null

    private var currentReservationsSection: CurrentReservationsSection? = null
    private var upcomingReservationsSection: UpcomingReservationsSection? = null
    private var pastReservationsSection: PastReservationsSection? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reservation_select, container, false)
    }

    /**
     * Runs each time the fragment starts, so coming back to this screen requests the reservations
     * again.
     */
    override fun onStart() {
        super.onStart()
        viewModel.loadRemoteReservations()
    }

    override fun onResume() {
        super.onResume()
        // Reports the screen to MobileKeyEventHandler only while the fragment has an activity.
        activity?.let { MobileKeyEventHandler.getInstance().onReservationListScreen(it) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setIceDescriptions()

        // Must come before initReservationsList, which reads the adapter with !!.
        initSectionedAdapter()
        initTryManualImportFooter()
        initNoReservationsView()
        initReservationsList()

        viewModel.getReservationSelectState().observe(viewLifecycleOwner, Observer { event ->
            event?.contentIfNotHandled?.let {
                when (it) {
                    is ReservationSelectViewModel.ReservationSelectScreenState.LoadingReservationList -> {
                        showReservationLoadProgress()
                    }
                    is ReservationSelectViewModel.ReservationSelectScreenState.ReservationListLoaded -> {
                        hideReservationLoadProgress()
                    }
                    is ReservationSelectViewModel.ReservationSelectScreenState.ReservationListEmpty -> {
                        hideReservationLoadProgress()
                        view.findViewById<View>(R.id.noReservationsView)
                            .visibility = View.VISIBLE
                        view.findViewById<View>(R.id.reservationList)
                            .visibility = View.GONE
                        // Wires and themes the manual import button again each time an empty list
                        // is reported.
                        initNoReservationsView()
                    }
                    is ReservationSelectViewModel.ReservationSelectScreenState.ReservationsLoadError -> {
                        hideReservationLoadProgress()
                        // Load errors are not shown here; the host decides what to do.
                        listener!!.reservationsLoadFailed(it.error)
                    }
                }
            }
        })

        viewModel.observeReservationsList().observe(viewLifecycleOwner, Observer {
            updateSectionsWithNewData(it)
        })
    }

    private fun setIceDescriptions() {
        requireView().findViewById<TextViewPlus>(R.id.selectYourReservation).text =
            getIceDescription(context, "reservationListHeaderTitle")
        requireView().findViewById<TextViewPlus>(R.id.noReservationsTitle).text =
                getIceDescription(context, "noReservationMainTitle")
        requireView().findViewById<TextViewPlus>(R.id.noReservationsDescription).text =
                getIceDescription(context, "noReservationDescriptionTitle")
        requireView().findViewById<ActiveButtonPlus>(R.id.manualImportBtn).text =
                getIceDescription(context, "noReservationButtonTitle")
    }

    private fun initNoReservationsView() {
        // The button is looked up inside noReservationsView, the same view the list uses as its
        // empty view.
        requireView().findViewById<View>(R.id.noReservationsView)
            .findViewById<ActiveButtonPlus>(R.id.manualImportBtn)
            .setOnClickListener {
                listener!!.manualImportSelected()
            }
        requireView().findViewById<View>(R.id.noReservationsView)
            .findViewById<ActiveButtonPlus>(R.id.manualImportBtn)
            .background = theme.rectRoundCornerActiveColor(context)
    }

    private fun initTryManualImportFooter() {
        // An arrow is appended to the footer text, and the colour span below runs to the very end
        // so the arrow is coloured together with the link words.
        val import = SpannableString(getIceDescription(context, "reservationListFooterTitle") + " \u25b6")
        val fullLength: Int = import.length
        // Case-insensitive search for the link phrase; for example with text "Not listed? Import
        // manually" and link "import manually" the span starts at 12 and covers the rest plus the
        // arrow.
        var startIndex: Int = import.indexOf(
            getIceDescription(context, "reservationListFooterTitleLink"), 0, true
        )
        // indexOf gives -1 when the phrase is absent, in which case the text stays uncoloured.
        if (startIndex in 0 until fullLength) {
            import.setSpan(
                ForegroundColorSpan(theme.activeBgColor), startIndex, fullLength,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        requireView().findViewById<TextViewPlus>(R.id.tryManualImportView).text = import
        requireView().findViewById<TextViewPlus>(R.id.tryManualImportView)
            .setOnClickListener {
                listener!!.manualImportSelected()
            }
    }

    private fun initReservationsList() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
            .setOnRefreshListener {
                viewModel.loadRemoteReservations()
            }
        requireView().findViewById<EmptyRecyclerView>(R.id.reservationList)
            .apply {
                visibility = View.VISIBLE
                layoutManager = LinearLayoutManager(this@ReservationSelectFragment.context, RecyclerView.VERTICAL, false)
                adapter = sectionedReservationsListAdapter!!
                val gapListItemDecoration = ListItemsGapDecoration(
                    R.dimen.reservations_list_items_gap, requireContext()
                )
                addItemDecoration(gapListItemDecoration)
                // The list switches to noReservationsView whenever it has nothing to show.
                setEmptyView(requireView().findViewById(R.id.noReservationsView))
            }
    }

    private fun initSectionedAdapter() {
        sectionedReservationsListAdapter = SectionedRecyclerViewAdapter()
        // Shared by all three sections: the adapter-wide position is converted to an index inside
        // the tapped section before that section's reservation is looked up and its id sent to the
        // listener.
        val selectedReservationAction: (ReservationsSection, Int) -> Unit = { section, position ->
            try {
                listener!!.reservationSelected(
                    section.getReservationByPosition(
                        sectionedReservationsListAdapter!!.getPositionInSection(position)
                    ).id
                )
            } catch (e: Throwable) {
                ActivityAccess.getInstance().recordException(
                    IllegalStateException("Bug in SectionedRecyclerViewAdapter", e)
                )
            }
        }
        currentReservationsSection = CurrentReservationsSection(selectedReservationAction)
        upcomingReservationsSection = UpcomingReservationsSection(selectedReservationAction)
        pastReservationsSection = PastReservationsSection(selectedReservationAction)
        // Sections are added in this order, so the list shows current, then upcoming, then past.
        sectionedReservationsListAdapter!!.addSection(currentReservationsSection!!)
        sectionedReservationsListAdapter!!.addSection(upcomingReservationsSection!!)
        sectionedReservationsListAdapter!!.addSection(pastReservationsSection!!)
    }

    private fun updateSectionsWithNewData(reservationsList: List<Reservation>?) {
        val filteredReservations = mutableListOf<Reservation>()

        // Only reservations checking in today or later are candidates for the upcoming section
        for (reservation in reservationsList!!) {

            // The two branches together keep a reservation when its check-in date minus the
            // current date, both from IceCalendarManager.getDate, is zero or positive; a check-in
            // date equal to today's gives 0 and is kept.
            if ((IceCalendarManager.getDate(reservation.checkInTime.toEpochMilli()).time -
                        IceCalendarManager.getDate(IceCalendarManager.getInstance().millis).time) > 0
                ||
                (IceCalendarManager.getDate(reservation.checkInTime.toEpochMilli()).time -
                        IceCalendarManager.getDate(IceCalendarManager.getInstance().millis).time) == 0L
            ) {
                filteredReservations.add(reservation)
            }
        }
        // Only this section uses the date filter; a RESERVED reservation dated before today
        // therefore appears in no section.
        upcomingReservationsSection!!.updateData(filteredReservations.filter {
            it.state in arrayOf(
                AllatroReservationState.RESERVED,
                AllatroReservationState.PRE_CHECKED_IN,
                AllatroReservationState.PENDING
            )
        })
        // Current and past sections are filtered from the full list, with no date check.
        currentReservationsSection!!.updateData(reservationsList.filter {
            it.state == AllatroReservationState.CHECKED_IN
        })
        // A reservation whose state is in none of the three groups is shown nowhere.
        pastReservationsSection!!.updateData(reservationsList.filter {
            it.state in arrayOf(
                AllatroReservationState.CHECKED_OUT,
                AllatroReservationState.ARCHIVED,
                AllatroReservationState.CANCELED
            )
        })
        // Sections change in place, so the whole adapter is told to redraw.
        sectionedReservationsListAdapter!!.notifyDataSetChanged()

        // The header and the footer link are hidden only when all three sections are empty, for
        // example when the list holds just one PENDING reservation dated before today.
        val visibility =
            if (upcomingReservationsSection!!.sectionItemsTotal == 0 &&
                currentReservationsSection!!.sectionItemsTotal == 0 &&
                pastReservationsSection!!.sectionItemsTotal == 0
            )
                View.GONE else View.VISIBLE
        requireView().findViewById<TextViewPlus>(R.id.tryManualImportView).visibility = visibility
        requireView().findViewById<TextViewPlus>(R.id.selectYourReservation).visibility = visibility
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing here stops the fragment at attach time instead of at its first callback.
        if (context is ReservationSelectFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement ReservationSelectFragmentListener")
        }
    }

    private fun showReservationLoadProgress() {
        setReservationLoadProgressVisible(true)
    }

    private fun hideReservationLoadProgress() {
        setReservationLoadProgressVisible(false)
        // Besides stopping the refresh spinner, this tells the list that progress is no longer
        // showing.
        requireView().findViewById<EmptyRecyclerView>(R.id.reservationList)
            .setProgressShowing(false)
    }

    private fun setReservationLoadProgressVisible(visible: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh).isRefreshing = visible
    }
}
