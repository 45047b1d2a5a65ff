/*
 * Shows one advertisement from the fragment arguments on an idle screen. The screen has a bold,
 * enlarged title over a subtitle, a call-to-action button, and an optional image on the start or
 * end side. onCreate reads the ad and creates the theme helper, and onViewCreated then uses both
 * to build the text, the backgrounds and the image layout. Tapping the button tries the ad link
 * first, falls back to leaving the idle screen or reloading the app, and reports the click on a
 * background thread. The button label is refreshed on each description reload through a listener
 * added in onViewCreated and removed in onDestroyView.
 */
package com.tornelia.icedroidplus.core.fragments

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.android.widget.TextViewPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.activities.BaseIceActivity
import com.tornelia.icedroidplus.core.activities.IdleActivity
import com.tornelia.icedroidplus.core.domain.AdvertisingInfo
import com.tornelia.icedroidplus.core.domain.GuestUserInfo
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings
import com.tornelia.icedroidplus.core.global.utility.IceImageManager
import com.tornelia.icedroidplus.core.global.utility.isBlankOrEqualsNull
import com.tornelia.icedroidplus.core.global.utility.Utility
import com.tornelia.icedroidplus.core.utility.CustomLinkMovementMethod
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.tornelia.icedroidplus.core.utility.xml.XMLRequestBuilder

import kotlin.concurrent.thread

class IdleAdvertismentFragment : Fragment(R.layout.fragment_idle_advertisment) {

    companion object {
        /**
         * Key of the AdvertisingInfo parcelable, which is required: onCreate throws when it is
         * absent.
         */
        const val ARG_AD_INFO = "advertisment"
        /**
         * Key of an int Gravity value. Only its horizontal part is read, and a missing value
         * counts as START.
         */
        const val ARG_IMAGE_GRAVITY = "image_gravity"
    }

    /**
     * Both fields are set in onCreate, so they may only be read from then on, which includes every
     * view callback.
     */
    private lateinit var advertisingInfo: AdvertisingInfo
    private lateinit var iceThemeUtils: IceThemeUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing parcelable fails fast here rather than leaving the lateinit field unset for
        // onViewCreated.
        advertisingInfo = requireArguments().getParcelable(ARG_AD_INFO)
            ?: throw IllegalArgumentException("Ad is missing")
        iceThemeUtils = IceThemeUtils(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ActiveButtonPlus>(R.id.actionButton).setOnClickListener {
            val activity = requireActivity()
            val customLinkMovementMethod = CustomLinkMovementMethod(activity)
            // When handleUrl returns false, the screen is left instead. An IdleActivity exits idle
            // mode, another BaseIceActivity reloads, and any other activity is left as it is.
            if (!customLinkMovementMethod.handleUrl(advertisingInfo.linkUrl)) {
                if (activity is IdleActivity) {
                    IdleActivity.exitIdleActivity(activity)
                } else if (activity is BaseIceActivity) {
                    activity.reloadApp()
                }
            }
            // The click is reported on every tap, whichever branch ran above, including when the
            // link was handled.
            postCtaClicked()
        }
        requireView().findViewById<TextViewPlus>(R.id.advertismentTextView).apply {
            advertisingInfo.title.also {
                setText(
                    SpannableStringBuilder(it).apply {
                        if (it.isNotEmpty()) {
                            // The title is scaled by the ratio of the two dimensions, so with
                            // values of 32 and 16 it renders at twice the view's text size. Both
                            // spans are set before the newline and subtitle are appended, and
                            // INCLUSIVE_EXCLUSIVE keeps text added at the end outside them, so
                            // only the title is enlarged and bold.
                            setSpan(
                                RelativeSizeSpan(
                                    this@IdleAdvertismentFragment.resources.getDimension(R.dimen.text_xxxlarge) /
                                        this@IdleAdvertismentFragment.resources.getDimension(R.dimen.text_large)
                                ),
                                0,
                                length,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            setSpan(
                                StyleSpan(Typeface.BOLD),
                                0,
                                length,
                                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            )
                            // The newline is added only after a non-empty title, so an empty title
                            // leaves just the subtitle with no blank first line.
                            append('\n')
                        }
                        append(advertisingInfo.subtitle)
                    }
                )
            }
        }

        // LayerDrawable draws its layers in array order, so the separator colour is painted over
        // the gradient.
        requireView().findViewById<FrameLayout>(R.id.advertismentHeaderContainer).background =
            LayerDrawable(
                arrayOf<Drawable>(
                    iceThemeUtils.colorServicesBgGradient(requireContext()),
                    ColorDrawable(iceThemeUtils.separatorBgColor)
                )
            )

        requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).apply {
            background = iceThemeUtils.colorServicesBgGradient(requireContext())
        }

        when {
            // Without an image, the text is centred at the top, the button is centred, and both
            // image views are hidden.
            isBlankOrEqualsNull(advertisingInfo.fullImage) -> {
                requireView().findViewById<TextViewPlus>(R.id.advertismentTextView).gravity =
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL
                requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).gravity =
                    Gravity.CENTER
                requireView().findViewById<View>(R.id.adImageStartView).visibility = View.GONE
                requireView().findViewById<View>(R.id.adImageEndView).visibility = View.GONE
            }

            (requireArguments().getInt(ARG_IMAGE_GRAVITY, Gravity.START) and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START -> {
                // The mask keeps the horizontal bits plus the relative flag. START, alone or with
                // a vertical flag, selects this start-side layout, while END, LEFT, RIGHT and
                // CENTER_HORIZONTAL fall to the else branch.
                requireView().findViewById<TextViewPlus>(R.id.advertismentTextView).gravity =
                    Gravity.START
                requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).gravity =
                    Gravity.END or Gravity.CENTER_VERTICAL
                requireView().findViewById<View>(R.id.adImageStartView).visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.adImageEndView).visibility = View.GONE
                // The image is loaded only into the view that was just made visible.
                IceImageManager.getInstance().loadImage(
                    requireContext(),
                    advertisingInfo.fullImage,
                    requireView().findViewById<ImageView>(R.id.adImageStartView)
                )
            }

            else -> {
                // This mirrors the start case, with the image placed after the text.
                requireView().findViewById<TextViewPlus>(R.id.advertismentTextView).gravity =
                    Gravity.START
                requireView().findViewById<LinearLayout>(R.id.actionButtonContainer).gravity =
                    Gravity.END or Gravity.CENTER_VERTICAL
                requireView().findViewById<View>(R.id.adImageStartView).visibility = View.GONE
                requireView().findViewById<View>(R.id.adImageEndView).visibility = View.VISIBLE
                IceImageManager.getInstance().loadImage(
                    requireContext(),
                    advertisingInfo.fullImage,
                    requireView().findViewById<ImageView>(R.id.adImageEndView)
                )
            }
        }
        // The label is set once now and again on every description load until onDestroyView
        // unregisters the listener.
        setIceDescriptions()
        IceDescriptions.addOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        IceDescriptions.removeOnIceDescriptionLoadedListener(onIceDescriptionsLoadedListener)
    }

    /**
     * It works through the nullable view, so it does nothing once the view is destroyed. A null or
     * empty ctaText falls back to the "moreLabel" description.
     */
    private fun setIceDescriptions() {
        view?.findViewById<ActiveButtonPlus?>(R.id.actionButton)?.apply {
            text = if (Utility.isStringNullOrEmpty(advertisingInfo.ctaText)) {
                IceDescriptions.get("announcements", "moreLabel")
            } else {
                advertisingInfo.ctaText
            }
        }
    }

    /**
     * Builds an XML body with the ad id, ad name, guest id and language id, and sends it to
     * SaveAdvertisingAccess on a new thread, keeping the network call off the main thread. No
     * result of the call is read.
     */
    private fun postCtaClicked() {
        thread {
            with(XMLRequestBuilder()) {
                writeTag("advertisingId", advertisingInfo.advertisingId)
                writeTag("advertisingName", advertisingInfo.advertisingName)
                writeTag("GuestId", GuestUserInfo.getInstance().guestUserId)
                writeTag("LanguageId", PropertyLanguage.getInstance().getLanguageId(context))
                Utility.makeCallXML(
                    GlobalSettings.getInstance().icsUrl + "WSAdvertisingService.asmx/SaveAdvertisingAccess",
                    this.toString()
                )
            }
        }
    }

    private val onIceDescriptionsLoadedListener = object : IceDescriptions.OnIceDescriptionsLoadedListener {
        override fun onIceDescriptionsLoaded() {
            // The refresh is moved to the UI thread through the activity and skipped when the
            // fragment has no activity.
            activity?.runOnUiThread { setIceDescriptions() }
        }
    }
}
