package com.tornelia.icedroidplus.core.mobilekey.idverification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.idverification.util.getIceDescription

/**
 * Shows a titled error with a single retry button whose action is supplied through newInstance.
 */
internal class IdVerificationErrorFragment : Fragment() {

    companion object {
        // Shared by all instances; set by newInstance
        private lateinit var title: String
        private lateinit var message: String
        private lateinit var callback: () -> Unit

        /**
         * Stores the values on the companion rather than in arguments, so the latest call wins for
         * every instance, and an instance recreated after process death reads unset lateinits and
         * throws.
         */
        fun newInstance(title: String, message: String, tryAgainFunction: () -> Unit): IdVerificationErrorFragment {
            val fragment = IdVerificationErrorFragment()
            this.title = title
            this.message = message
            this.callback = tryAgainFunction
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_id_verification_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the companion fields; throws UninitializedPropertyAccessException if newInstance
        // was never called in this process.
        requireView().findViewById<TextViewPlus>(R.id.idvTitleError).text = title
        requireView().findViewById<TextViewPlus>(R.id.idvDescriptionError).text = message
        val tryAgainButton = requireView().findViewById<TextViewPlus>(R.id.retryButton)
        tryAgainButton.text = requireContext().getIceDescription("errorButton")
        tryAgainButton.visibility = View.VISIBLE

        tryAgainButton.setOnClickListener {
            callback()
        }
    }

}
