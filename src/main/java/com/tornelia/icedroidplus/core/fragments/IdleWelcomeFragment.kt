/*
 * Shows a welcome screen with a greeting, the guest's name and a start button that leaves the idle
 * screen. setIceDescriptions fills all three texts when the view is created. It fills them again
 * when descriptions load or the session or guest user changes, through listeners added in
 * onViewCreated and removed in onDestroyView. Each callback posts to the view, so updates run on
 * the UI thread and are skipped once the view is gone.
 */
package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.BaseIceActivity
import com.tornelia.icedroidplus.core.activities.IdleActivity
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.Session
import com.tornelia.icedroidplus.core.utility.listeners.OnSessionUpdatedListener

class IdleWelcomeFragment : Fragment(R.layout.fragment_idle_welcome) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ActiveButtonPlus>(R.id.actionButton).setOnClickListener {
            val activity = requireActivity()
            // IdleActivity exits idle mode, another BaseIceActivity reloads the app, and any other
            // activity is finished.
            if (activity is IdleActivity) {
                IdleActivity.exitIdleActivity(activity)
            } else if (activity is BaseIceActivity) {
                activity.reloadApp()
            } else {
                activity.finish()
            }
        }

        setIceDescriptions()

        // Both listeners must be removed in onDestroyView, or callbacks would keep a reference to
        // this fragment.
        Session.addOnSessionUpdatedListener(onSessionUpdatedListener)
        IceDescriptions.addOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        Session.removeOnSessionUpdatedListener(onSessionUpdatedListener)
        IceDescriptions.removeOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    private fun setIceDescriptions() {
        view?.findViewById<TextViewPlus?>(R.id.titleView)?.apply {
            text = IceDescriptions.get("idle", "dashboardGreeting")
        }

        view?.findViewById<ActiveButtonPlus?>(R.id.actionButton)?.apply {
            text = IceDescriptions.get("idle", "getStartedLabel")
        }

        // The subtitle is recomputed on each call, so session or user updates show the latest
        // guest name.
        view?.findViewById<TextViewPlus?>(R.id.subtitleView)?.apply {
            text = guestDisplayName
        }
    }

    private val onIceDescriptionsLoadedListener = object : IceDescriptions.OnIceDescriptionsLoadedListener {
        override fun onIceDescriptionsLoaded() {
            view?.post { setIceDescriptions() }
        }
    }

    private val onSessionUpdatedListener = object : OnSessionUpdatedListener {

        // All three session callbacks refresh every text, whatever the success flag says.
        override fun onSessionUpdated(success: Boolean) {
            view?.post { setIceDescriptions() }
        }

        override fun onGuestUserUnavailable() {
            view?.post { setIceDescriptions() }
        }

        override fun onUserUpdated(success: Boolean) {
            view?.post { setIceDescriptions() }
        }
    }

    /**
     * Prefers displayName and falls back to guestName when displayName is null, blank or the text
     * "null". For example, a blank displayName with guestName "Room 12" gives "Room 12".
     */
    private val guestDisplayName: String
        get() = with(GuestUserInfo.getInstance()) {
            var guestDisplayName = displayName
            // Fall back to the guest name when no usable display name is set
            if (guestDisplayName.isNullOrBlank() || guestDisplayName.equals("null", ignoreCase = true)) {
                guestDisplayName = guestName
            }
            // The chosen name is cleared only when it and the guest id are both the text "null".
            // For example, displayName "" with guestName "null" and guestUserId "null" gives "". A
            // null guestName also ends as "".
            if ("null".equals(guestDisplayName, ignoreCase = true) && "null".equals(guestUserId, ignoreCase = true)) {
                guestDisplayName = null
            }
            guestDisplayName ?: ""
        }
}
