/*
 * Shows a dialog with a title and subtitle taken from its fragment arguments, and closes it when
 * its one button is pressed. createSubmitConfirmationDialog stores both strings in the argument
 * bundle under the companion keys, and onCreate reads them back into fields. loadFragment then
 * copies them into the layout's text views and wires the button. setIceDescriptions sets the
 * button label through the done field, so the label appears only once loadFragment has assigned
 * that field.
 */
package com.tornelia.icedroidplus.core.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.utility.IceDescriptions

class SubmitConfirmationDialogFragment : BaseIceDialogFragment() {

    private var confirmationTitle : String? = null
    private var confirmationSubtitle : String? = null

    private var done : Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The values come from arguments, which are kept when the system recreates the fragment;
        // with no arguments both fields stay null and the text views show empty text.
        confirmationTitle = arguments?.getString(EXTRA_CONFIRMATION_TITLE)
        confirmationSubtitle = arguments?.getString(EXTRA_CONFIRMATION_SUBTITLE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return super.onCreateView(inflater, R.layout.phone_request_submitted_fragment_layout)
    }

    override fun loadFragment() {
        view.findViewById<TextView>(R.id.phonerequestsubmitted_title).text = confirmationTitle
        view.findViewById<TextView>(R.id.phonerequestsubmitted_subtitle).text = confirmationSubtitle
        done = view.findViewById<Button>(R.id.phonerequestsubmitted_done)
        done?.background = mTheme.rectRoundCornerActiveColor(context)
        done?.setOnClickListener {
            // dismissAllowingStateLoss lets the dialog close even after the host has saved its
            // state, where plain dismiss would throw.
            dismissAllowingStateLoss()
        }
    }

    override fun setIceDescriptions() {
        // The safe call skips the label silently while done is still null.
        done?.text = IceDescriptions.get("request", "requestConfirmationDoneLabel")
    }

    companion object {
        const val TAG = "SubmitConfirmationDialogFragment"
        const val EXTRA_CONFIRMATION_TITLE = "confirmationTitle"
        const val EXTRA_CONFIRMATION_SUBTITLE = "confirmationSubtitle"

        /**
         * Use this factory rather than the constructor so both strings travel in the argument
         * bundle that onCreate reads.
         */
        fun createSubmitConfirmationDialog(confirmationTitle : String, confirmationSubtitle : String) : SubmitConfirmationDialogFragment {
            val fragment = SubmitConfirmationDialogFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_CONFIRMATION_TITLE, confirmationTitle)
            bundle.putString(EXTRA_CONFIRMATION_SUBTITLE, confirmationSubtitle)
            fragment.arguments = bundle
            return fragment
        }


    }

}
