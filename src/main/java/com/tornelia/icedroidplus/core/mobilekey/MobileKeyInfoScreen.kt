/*
 * Shows one of eight full-screen mobile key info or error pages and reports the user's button
 * presses to a listener. A companion factory stores a screen-type string and a close-button flag
 * in the fragment arguments, and onCreate fails fast if the type is missing. onViewCreated maps
 * that string to a MobileKeyInfoScreenType, wires the dismiss, close and action buttons, then
 * initScreen fills the title, text, buttons and icon and applies the theme colors. The listener
 * comes from setListener or, in onAttach, from a host context that implements the interface; while
 * it is null, button clicks do nothing.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.ActiveImageButton
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.EnableLocationServices
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.KeyActivationSuccess
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.KeyCreationErrorOutsideOfProperty
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.KeyNoLongerAvailable
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.LockScanningTimeout
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.NoInternetConnection
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.ReservationImportError
import com.tornelia.icedroidplus.core.mobilekey.MobileKeyInfoScreen.MobileKeyInfoScreenType.ReservationIsCheckedOut
import com.tornelia.icedroidplus.core.mobilekey.util.getIceDescription
import com.tornelia.icedroidplus.core.utility.IceThemeUtils

class MobileKeyInfoScreen : Fragment() {
    interface MobileKeyInfoScreenListener {
        /**
         * Default implementation forwards to infoScreenOnDismiss, so a listener that only
         * implements dismiss treats the action button as a dismiss too.
         */
        fun infoScreenOnAction(screenType: MobileKeyInfoScreenType) {
            this.infoScreenOnDismiss(screenType)
        }

        fun infoScreenOnDismiss(screenType: MobileKeyInfoScreenType)
    }

    /**
     * Two paths assign this field, and the later one wins: onAttach replaces a listener given
     * through setListener when the host context also implements the interface.
     */
    private var listener: MobileKeyInfoScreenListener? = null

    /**
     * Lazy, so IceThemeUtils is first built inside initScreen, while the fragment is attached and
     * context is available.
     */
    private val theme by lazy { IceThemeUtils(context) }

    fun setListener(listener: MobileKeyInfoScreenListener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the key's presence is checked here; an unknown value passes and throws later in
        // onViewCreated.
        check(arguments?.containsKey(EXTRA_SCREEN_TYPE) == true) { "This fragment requires SCREEN_TYPE argument. Use createFragment method for a fragment creation" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_info_mobile_key, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing value gives null, which falls through to the else branch and throws. The type
        // is rebuilt on every view creation, so its texts are read again from getIceDescription
        // each time.
        val infoScreenType = arguments?.getString(EXTRA_SCREEN_TYPE).run {
            when (this) {
                SCREEN_TYPE_NO_INTERNET_CONNECTION -> NoInternetConnection(requireContext())
                SCREEN_TYPE_OUTSIDE_OF_PROPERTY -> KeyCreationErrorOutsideOfProperty(requireContext())
                SCREEN_TYPE_KEY_ACTIVATION_SUCCESS -> KeyActivationSuccess(requireContext())
                SCREEN_TYPE_ENABLE_LOCATION_SERVICES -> EnableLocationServices(requireContext())
                SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT -> ReservationIsCheckedOut(requireContext())
                SCREEN_TYPE_RESERVATION_IMPORT_ERROR -> ReservationImportError(requireContext())
                SCREEN_TYPE_LOCK_SCANNING_TIMEOUT -> LockScanningTimeout(requireContext())
                SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE -> KeyNoLongerAvailable(requireContext())
                else -> throw IllegalStateException("Invalid screen type $this. See MobileKeyInfoScreenType subclasses")
            }
        }

        // The dismiss text button and the close image button both end in infoScreenOnDismiss, so a
        // listener cannot tell them apart.
        view.findViewById<TextViewPlus>(R.id.button_dismiss).run {
            setOnClickListener { listener?.infoScreenOnDismiss(infoScreenType) }
        }
        view.findViewById<ActiveImageButton>(R.id.button_close).run {
            setOnClickListener { listener?.infoScreenOnDismiss(infoScreenType) }
        }

        // Goes through infoScreenOnAction, which ends in dismiss unless the listener overrides it.
        view.findViewById<ActiveButtonPlus>(R.id.button_action).run {
            setOnClickListener { listener?.infoScreenOnAction(infoScreenType) }
        }

        initScreen(infoScreenType)
    }

    private fun initScreen(screenType: MobileKeyInfoScreenType) {
        // Worked example for the size conversion below: a dimension of 54 px on a device with
        // density 2.0 gives 27.
        requireView().findViewById<TextViewPlus>(R.id.title)?.setText(screenType.title)
        // Dimension comes in pixels; divide by density to get the unit setTextSize expects
        requireView().findViewById<TextViewPlus>(R.id.title)?.setTextSize(
            resources.getDimension(screenType.titleFontSizeRes) / resources.displayMetrics.density
        )
        // text is null only for LockScanningTimeout, the one type with no description.
        requireView().findViewById<TextViewPlus>(R.id.text)?.setText(screenType.text)
        requireView().findViewById<ActiveButtonPlus>(R.id.button_action)?.setText(screenType.buttonActionText)
        requireView().findViewById<ActiveButtonPlus>(R.id.button_action)
            ?.setBackground(theme.rectRoundCornerActiveColor(context))
        // buttonDismissText is non-null only for EnableLocationServices, so every other type hides
        // this button in the next statement.
        requireView().findViewById<TextViewPlus>(R.id.button_dismiss)?.setText(screenType.buttonDismissText)
        requireView().findViewById<TextViewPlus>(R.id.button_dismiss)?.visibility =
            if (screenType.buttonDismissText.isNullOrBlank()) GONE else VISIBLE
        // The drawable comes from the theme helper using the type's iconRes, not straight from
        // resources.
        requireView().findViewById<ImageView>(R.id.icon)?.run {
            setImageDrawable(theme.iconInfoScreen(this@MobileKeyInfoScreen.context, screenType.iconRes))
        }
        requireView().findViewById<ActiveImageButton>(R.id.button_close)?.run {
            // The close icon is tinted with contentBgFontColor so it matches the text drawn on the
            // contentBgColor background set below.
            setImageResource(R.drawable.close_light)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(theme.contentBgFontColor))

            // onCreate has already ensured arguments exist, so requireArguments does not throw
            // here. A missing flag reads as false, and only createEnableLocationServices sets it
            // to true.
            visibility = if (requireArguments().getBoolean(EXTRA_SHOW_CLOSE_BUTTON, false)) VISIBLE else GONE
        }
        requireView().setBackgroundColor(theme.contentBgColor)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs before onCreate, so a host that implements the listener is in place before any
        // click can happen.
        if (context is MobileKeyInfoScreenListener) {
            listener = context
        }
    }

    /**
     * Holds everything initScreen shows for one screen. The context parameter only supplies the
     * default action label (the platform "OK" string). Other defaults: no description,
     * R.dimen.text_large title size and no dismiss button.
     */
    sealed class MobileKeyInfoScreenType(
        context: Context,
        @DrawableRes val iconRes: Int,
        val title: String,
        val text: String? = null,
        @DimenRes val titleFontSizeRes: Int = R.dimen.text_large,
        val buttonActionText: CharSequence = context.getString(android.R.string.ok),
        val buttonDismissText: CharSequence? = null
    ) {
        /**
         * The only type that shrinks the title to R.dimen.text_small.
         */
        class ReservationImportError(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_reservation_search,
            getIceDescription(context, "errorImportReservationTitle"),
            getIceDescription(context, "errorImportReservationDescription"),
            titleFontSizeRes = R.dimen.text_small
        )

        class KeyActivationSuccess(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_key_activated,
            getIceDescription(context, "successKeyActivationTitle"),
            getIceDescription(context, "successKeyActivationDescription")
        )

        class KeyNoLongerAvailable(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_key_no_longer_available,
            getIceDescription(context, "errorKeyNoLongerAvailableTitle"),
            getIceDescription(context, "errorKeyNoLongerAvailableDescription")
        )

        /**
         * Uses the same icon as KeyNoLongerAvailable and differs only in its texts.
         */
        class ReservationIsCheckedOut(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_key_no_longer_available,
            getIceDescription(context, "errorReservationIsCheckedOutTitle"),
            getIceDescription(context, "errorReservationIsCheckedOutDescription")
        )

        /**
         * Replaces the OK label with a try-again label; whether pressing it retries is up to the
         * listener.
         */
        class NoInternetConnection(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_no_internet,
            getIceDescription(context, "errorNoInternetConnectionTitle"),
            getIceDescription(context, "errorNoInternetConnectionDescription"),
            buttonActionText = getIceDescription(context, "tryAgainActionButton")
        )

        /**
         * No description text is given, so the screen shows a title, an icon and one action
         * button.
         */
        class LockScanningTimeout(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.ic_timer_sand,
            getIceDescription(context, "lockscanningPausedTitle"),
            buttonActionText = getIceDescription(context, "lockscanningPausedButtonTitle")
        )

        /**
         * Shares the location image with EnableLocationServices but has no dismiss button.
         */
        class KeyCreationErrorOutsideOfProperty(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.dk_img_location,
            getIceDescription(context, "errorOutsideOfPropertyTitle"),
            getIceDescription(context, "errorOutsideOfPropertyDescription"),
            buttonActionText = getIceDescription(context, "errorOutsideOfPropertyButtonTitle")
        )

        /**
         * The only type with a dismiss label, and its factory also turns on the close button, so
         * this screen can show all three buttons.
         */
        class EnableLocationServices(context: Context) : MobileKeyInfoScreenType(
            context,
            R.drawable.dk_img_location,
            getIceDescription(context, "errorEnableLocationTitle"),
            getIceDescription(context, "errorEnableLocationDescription"),
            buttonActionText = getIceDescription(context, "errorEnableLocationButtonTitle"),
            buttonDismissText = getIceDescription(context, "errorEnableLocationDismissTitle")
        )
    }

    companion object {
        /**
         * Argument keys and screen-type values are private, so screens can only be made through
         * the factory methods below. Each value must match a branch of the when in onViewCreated;
         * a new screen needs a constant, a subclass, a branch and a factory.
         */
        private const val EXTRA_SCREEN_TYPE = "EXTRA_SCREEN_TYPE"
        private const val SCREEN_TYPE_NO_INTERNET_CONNECTION = "SCREEN_TYPE_NO_INTERNET_CONNECTION"
        private const val SCREEN_TYPE_OUTSIDE_OF_PROPERTY = "SCREEN_TYPE_OUTSIDE_OF_PROPERTY"
        private const val SCREEN_TYPE_KEY_ACTIVATION_SUCCESS = "SCREEN_TYPE_KEY_ACTIVATION_SUCCESS"
        private const val SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE = "SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE"
        private const val SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT = "SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT"
        private const val SCREEN_TYPE_RESERVATION_IMPORT_ERROR = "SCREEN_TYPE_RESERVATION_IMPORT_ERROR"
        private const val SCREEN_TYPE_LOCK_SCANNING_TIMEOUT = "SCREEN_TYPE_LOCK_SCANNING_TIMEOUT"
        private const val SCREEN_TYPE_ENABLE_LOCATION_SERVICES = "SCREEN_TYPE_ENABLE_LOCATION_SERVICES"

        private const val EXTRA_SHOW_CLOSE_BUTTON = "EXTRA_SHOW_CLOSE_BUTTON"

        /**
         * Evaluates to "MobileKeyInfoScreen"; exposed for callers, and nothing in this file uses
         * it.
         */
        val TAG: String = MobileKeyInfoScreen::class.java.simpleName

        /**
         * Each factory builds a new fragment instance; none of them sets a listener.
         */
        fun createNoInternetConnectionFragment() = createFragment(SCREEN_TYPE_NO_INTERNET_CONNECTION)
        fun createKeyCreationErrorOutsideOfProperty() = createFragment(SCREEN_TYPE_OUTSIDE_OF_PROPERTY)
        fun createLockScanningTimeoutFragment() = createFragment(SCREEN_TYPE_LOCK_SCANNING_TIMEOUT)
        fun createKeyActivationSuccessFragment() = createFragment(SCREEN_TYPE_KEY_ACTIVATION_SUCCESS)
        fun createKeyNoLongerAvailableFragment() = createFragment(SCREEN_TYPE_KEY_NO_LONGER_AVAILABLE)
        fun createReservationIsCheckedOutFragment() = createFragment(SCREEN_TYPE_RESERVATION_IS_CHECKED_OUT)
        /**
         * The only factory that passes showCloseButton = true.
         */
        fun createEnableLocationServices() = createFragment(SCREEN_TYPE_ENABLE_LOCATION_SERVICES, showCloseButton = true)
        fun createReservationImportErrorFragment() = createFragment(SCREEN_TYPE_RESERVATION_IMPORT_ERROR)

        /**
         * Arguments are stored in a Bundle so the screen type and close flag persist when the
         * fragment manager recreates the fragment, for example after a configuration change. A
         * listener passed to setListener is not kept that way, only one taken from the host in
         * onAttach.
         */
        private fun createFragment(screenType: String, showCloseButton: Boolean = false): MobileKeyInfoScreen {
            return MobileKeyInfoScreen().apply {
                arguments = bundleOf(
                    EXTRA_SCREEN_TYPE to screenType,
                    EXTRA_SHOW_CLOSE_BUTTON to showCloseButton
                )
            }
        }
    }
}
