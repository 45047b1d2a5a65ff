/*
 * Hosts the manual reservation import flow inside a container it creates itself, and fills it with
 * the landing screen when the container is empty. The child screens replace each other in that
 * container through this fragment's child manager, and the ones added to its back stack are undone
 * one at a time by onBackPressed before the host handles back itself.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation.manual

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.OnBackPressable

class ReservationImportControllerFragment : Fragment(), OnBackPressable {

    private var listener: ReservationImportControllerFragmentListener? = null

    /**
     * The host activity must implement the listener interface, otherwise attaching fails at once
     * with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = when (context) {
            is ReservationImportControllerFragmentListener -> context
            else -> throw RuntimeException(
                "$context must implement ReservationImportControllerFragmentListener"
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The container's id is the one child screens target when they replace each other.
        return FragmentContainerView(requireContext()).apply {
            id = R.id.fragmentContainer
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // After recreation the manager restores the previous child, so the landing screen is added
        // only when the container holds nothing.
        if (childFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, ReservationImportLandingFragment())
                .commit()
        }
    }

    override fun onBackPressed(): Boolean {
        // Returns true when a child screen was popped, and false so the caller can handle back
        // itself.
        return if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            true
        } else {
            false
        }
    }
}
