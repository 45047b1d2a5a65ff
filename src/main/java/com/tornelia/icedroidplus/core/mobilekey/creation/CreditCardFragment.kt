/*
 * Shows a card-entry web page inside a WebView for one reservation and keeps the chosen card in
 * the view model. The reservation id comes from arguments set by the companion factory, and
 * onStart asks the view model to fetch a payment token. When the observed token info arrives, the
 * WebView loads a local asset page picked by its environment. That page talks back through the
 * JavaScript bridge named "Android": it reads the token and public key, and reports a chosen or
 * cleared card, which the fragment saves or removes and shows in the button panel. While resumed,
 * the activity's soft input mode is switched to resize and is restored on pause.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tornelia.android.widget.ActiveButtonPlus
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import com.tornelia.icedroidplus.core.utility.IceThemeUtils
import com.allatro.android.logger.Logger

class CreditCardFragment : Fragment() {

    /**
     * Holds the activity's soft input mode captured in onResume so onPause can put it back; it is
     * 0 until the first resume.
     */
    private var windowSoftInputMode: Int = 0
    private lateinit var reservationId: String

    /**
     * A custom factory is needed because the view model takes the application, the state persister
     * and a logger; the factory only runs when the provider holds no instance for this fragment
     * yet.
     */
    private val viewModel: CreditCardViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val application = requireActivity().application
                val mobileKeyStatePersister = IceApp.get(application).iceAllatroGlue.mobileKeyStatePersister
                val logger: Logger = IceApp.get(application).iceAllatroGlue.logger
                return CreditCardViewModel(application, mobileKeyStatePersister, logger) as T
            }
        }).get(CreditCardViewModel::class.java)
    }

    private val theme : IceThemeUtils by lazy {
        IceThemeUtils(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fails fast when the fragment was not built through createForReservationWithId, since
        // every later token call needs the id.
        reservationId = arguments?.getString(ARGS_RESERVATION_ID)
            ?: throw IllegalStateException("Can't show credit card form without reservation id")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_credit_card, container, false)
        // Pops the back stack to leave the form; the panel holding this button only becomes
        // visible after tokenReceived.
        view.findViewById<ActiveButtonPlus>(R.id.ccButton).setOnClickListener {
            activity?.supportFragmentManager?.popBackStack()
        }

        view.findViewById<ActiveButtonPlus>(R.id.ccButton).setBackground(theme.rectRoundCornerActiveColor(context));

        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the WebView when the fragment's view is torn down.
        requireView().findViewById<WebView>(R.id.webView).destroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // The bridge is added before any page loads, because interfaces added to a WebView only
        // become visible to JavaScript on the next page load.
        val wai = WebAppInterface(this, IceApp.get(requireContext()).iceAllatroGlue.logger)
        view.findViewById<WebView>(R.id.webView).addJavascriptInterface(wai, "Android")
        view.findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        view.findViewById<WebView>(R.id.webView).settings.databaseEnabled = true


        // The WebView and progress bar swap visibility once a page finishes loading.
        view.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                requireView().findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }
        // Observing with viewLifecycleOwner stops updates after the view is gone; each new token
        // emission reloads the asset page.
        viewModel.listenForMyCheckToken().observe(viewLifecycleOwner) { information ->
            requireView().findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/${information.environment.assetLocation()}")
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to the screen fetches a fresh token.
        viewModel.fetchPaymentToken(reservationId)
    }

    override fun onResume() {
        super.onResume()

        activity?.let { activity ->
            windowSoftInputMode = (activity.window.attributes.softInputMode)
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

            MobileKeyEventHandler.getInstance().onCreditCardScreen(activity)

        }
    }


    override fun onPause() {
        super.onPause()
        requireActivity().window.setSoftInputMode(windowSoftInputMode)
    }

    /**
     * Bridge methods run on a WebView background thread, so the token is saved on that thread and
     * only the UI change is posted to the main thread.
     */
    fun tokenReceived(
        cardToken: String,
        cardType: String,
        first6Digits: String,
        last4Digits: String,
        expirationMonth: Int,
        expirationYear: Int
    ) {
        viewModel.saveCreditCardToken(
            reservationId,
            cardToken,
            cardType,
            first6Digits,
            last4Digits,
            expirationMonth,
            expirationYear
        )

        activity?.let { activity ->
            activity.runOnUiThread {
                // The fragment may have been detached or lost its view before the posted block
                // runs.
                if (!isAdded || view == null) return@runOnUiThread
                // The label is the configured text with the last four digits appended, e.g. the
                // label followed by "4242".
                val creditCardAlertTitle = IceDescriptions.get(
                    activity,
                    "creditCardInput",
                    "useCreditCardButtonLabel"
                ) + last4Digits
                requireView().findViewById<ActiveButtonPlus>(R.id.ccButton).text = creditCardAlertTitle
                requireView().findViewById<FrameLayout>(R.id.ccButtonPanel).visibility = View.VISIBLE

            }
        }
    }

    /**
     * Private but reachable from the nested WebAppInterface, which lives in this class.
     */
    private fun tokenRemoved() {
        viewModel.removeCreditCardToken(reservationId)
        activity?.let { activity ->
            activity.runOnUiThread {
                if (!isAdded || view == null) return@runOnUiThread
                requireView().findViewById<FrameLayout>(R.id.ccButtonPanel).visibility = View.GONE
            }
        }
    }


    /**
     * A nested rather than inner class, so it reaches the fragment only through the reference
     * passed in.
     */
    class WebAppInterface(
        private val fragment: CreditCardFragment,
        private val logger: Logger
    ) {

        @JavascriptInterface
        fun setCreditCardToken(
            cardToken: String,
            cardType: String,
            first6Digits: String,
            last4Digits: String,
            expirationMonth: Int,
            expirationYear: Int
        ) {
            logger.debug("Credit card token is passed from MyCheck webview")
            fragment.tokenReceived(
                cardToken,
                cardType,
                first6Digits,
                last4Digits,
                expirationMonth,
                expirationYear
            )
        }

        @JavascriptInterface
        fun removeCreditCardToken() {
            logger.debug("Credit card is not chosen")
            fragment.tokenRemoved()
        }


        /**
         * Returns null until the view model has delivered token info, letting the page detect that
         * nothing is ready yet.
         */
        @JavascriptInterface
        fun getMyCheckToken(): String? {
            return fragment.viewModel.listenForMyCheckToken().value?.token
        }

        @JavascriptInterface
        fun getMyCheckPublicKey(): String? {
            return fragment.viewModel.listenForMyCheckToken().value?.publicKey
        }
    }

    companion object {
        private const val ARGS_RESERVATION_ID: String = "ARGS_RESERVATION_ID"

        const val FRAGMENT_TAG: String = "CREDIT_CARD_FRAGMENT_TAG"
        /**
         * Puts the reservation id into the arguments bundle, which onCreate requires.
         */
        fun createForReservationWithId(reservationId: String): CreditCardFragment =
            CreditCardFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGS_RESERVATION_ID, reservationId)
                }
            }
    }


}
