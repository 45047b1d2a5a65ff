package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription

/**
 * Shows a titled error with a single retry button whose action is supplied through newInstance.
 */
internal class IdVerificationErrorFragment : Fragment() {

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        // The latest newInstance call's, shared by all instances, as a function cannot go in the
        // arguments; an instance recreated after process death gets a button that does nothing.
        private var callback: () -> Unit = {}

        /**
         * The title and message go in the arguments, so each instance, also one recreated after
         * process death, shows its own.
         */
        fun newInstance(title: String, message: String, tryAgainFunction: () -> Unit): IdVerificationErrorFragment {
            val fragment = IdVerificationErrorFragment()
            fragment.arguments = bundleOf(ARG_TITLE to title, ARG_MESSAGE to message)
            this.callback = tryAgainFunction
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_id_verification_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextViewPlus>(R.id.idvTitleError).text = requireArguments().getString(ARG_TITLE)
        requireView().findViewById<TextViewPlus>(R.id.idvDescriptionError).text = requireArguments().getString(ARG_MESSAGE)
        val tryAgainButton = requireView().findViewById<TextViewPlus>(R.id.retryButton)
        tryAgainButton.text = requireContext().getIceDescription("errorButton")
        tryAgainButton.visibility = View.VISIBLE

        tryAgainButton.setOnClickListener {
            callback()
        }
    }

}
