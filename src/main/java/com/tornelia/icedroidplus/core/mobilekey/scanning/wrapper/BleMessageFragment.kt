/*
 * Built through create, which packs the title, the icon's enum name, the message and an optional
 * button title into the arguments bundle, and keeps the callback in a field. onViewCreated reads
 * them back and maps the icon name to a drawable. A null button title hides the button.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R

/** Why the key cannot be used yet (no Bluetooth, no location), with an optional button that fixes it. */
class BleMessageFragment : Fragment(R.layout.fragment_ble_message) {

    /**
     * Not stored in the bundle, so it lives only on this instance. The default does nothing when
     * the fragment was made without create.
     */
    private var buttonCallback: () -> Unit = {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<ImageView>(R.id.bleMessageIcon).setImageResource(
            when (Icon.valueOf(args.getString(ARG_ICON, Icon.ERROR.name))) {
                Icon.ERROR -> R.drawable.ic_ble_error
                Icon.BLUETOOTH -> R.drawable.ic_bluetooth
                Icon.LOCATION -> R.drawable.ic_location
            }
        )
        view.findViewById<TextViewPlus>(R.id.bleMessageTitle).text = args.getString(ARG_TITLE)
        view.findViewById<TextViewPlus>(R.id.bleMessageText).text = args.getString(ARG_MESSAGE)
        view.findViewById<TextViewPlus>(R.id.bleMessageButton).apply {
            val buttonTitle = args.getString(ARG_BUTTON_TITLE)
            // bundleOf keeps a null buttonTitle as a null entry, so getString returns null here
            // and the button is hidden.
            visibility = if (buttonTitle == null) View.GONE else View.VISIBLE
            text = buttonTitle
            setOnClickListener { buttonCallback() }
        }
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_ICON = "icon"
        private const val ARG_MESSAGE = "message"
        private const val ARG_BUTTON_TITLE = "button_title"

        enum class Icon { ERROR, BLUETOOTH, LOCATION }

        fun create(
            title: String,
            icon: Icon,
            message: String,
            buttonTitle: String? = null,
            buttonCallback: () -> Unit = {}
        ): BleMessageFragment = BleMessageFragment().apply {
            arguments = bundleOf(ARG_TITLE to title, ARG_ICON to icon.name, ARG_MESSAGE to message, ARG_BUTTON_TITLE to buttonTitle)
            this.buttonCallback = buttonCallback
        }
    }
}
