/*
 * Test settings screen that loads four saved switches and a timeout into its views, and on save
 * writes all five values back and calls configured() on the host. The host must implement
 * IdVerificationTempFragmentListener, or onAttach throws.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.EditTextPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getSetting
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.saveSetting

class IdVerificationTempFragment : Fragment() {

    interface IdVerificationTempFragmentListener {
        fun configured()
    }

    /**
     * Assigned in onAttach, which runs before onViewCreated sets up the save button that uses it.
     */
    private lateinit var listener: IdVerificationTempFragmentListener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_id_verification_temp, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When nothing is saved, these defaults apply: true for the first three switches and false
        // for connectionDown.
        requireView().findViewById<Switch>(R.id.validDocumentPhoto).isChecked = getSetting(requireContext(),"validDocumentPhoto", true)
        requireView().findViewById<Switch>(R.id.lastNameMatch).isChecked = getSetting(requireContext(),"lastNameMatch", true)
        requireView().findViewById<Switch>(R.id.validSelfPhoto).isChecked = getSetting(requireContext(),"validSelfPhoto", true)
        requireView().findViewById<Switch>(R.id.connectionDown).isChecked = getSetting(requireContext(),"connectionDown", false)
        // The timeout is shown as decimal text, or 5000 when none is saved.
        requireView().findViewById<EditTextPlus>(R.id.time).setText(getSetting(requireContext(),"timeOut", 5000L).toString())

        // Each tap writes all five keys, including the ones that did not change.
        requireView().findViewById<TextView>(R.id.saveButton).setOnClickListener {
            saveSetting(requireContext(), "validDocumentPhoto", requireView().findViewById<Switch>(R.id.validDocumentPhoto).isChecked)
            saveSetting(requireContext(), "lastNameMatch", requireView().findViewById<Switch>(R.id.lastNameMatch).isChecked)
            saveSetting(requireContext(), "validSelfPhoto", requireView().findViewById<Switch>(R.id.validSelfPhoto).isChecked)
            saveSetting(requireContext(), "connectionDown", requireView().findViewById<Switch>(R.id.connectionDown).isChecked)
            // Empty or non-numeric text keeps the timeout already saved, or 5000 when none is
            // saved yet, so the save always completes and configured() is called.
            saveSetting(requireContext(), "timeOut", requireView().findViewById<EditTextPlus>(R.id.time).text.toString().toLongOrNull() ?: getSetting(requireContext(), "timeOut", 5000L))
            // Called only after all five values are written, so the host sees the full new
            // configuration.
            listener.configured()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IdVerificationTempFragmentListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement IdVerificationLandingFragmentListener")
        }
    }

}
