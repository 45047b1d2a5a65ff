/*
 * Hosts a WebView-based sign-in screen whose flow is driven by a LoginWebViewController that each
 * subclass supplies through createController. On first creation the fragment asks the controller
 * to open registration or login, depending on a boolean argument. The controller calls back into
 * the LoginWebView methods here to load pages and to switch between the WebView, the progress bar
 * and the error panel. The WebViewClient passes navigations, load errors and page-finished events
 * to the event listener that the controller registers. A navigation the event listener does not
 * claim is offered to the optional URL-loading listener, and WebView history is kept across
 * recreation through the saved-state bundle.
 */
package com.allatro.auth.ui

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.fragment.app.Fragment
import com.tornelia.icedroidplus.core.R

abstract class AuthFragment : Fragment(), LoginWebView {

    /**
     * Assigned in onActivityCreated, so the error panel's retry button only works once the
     * activity is created; reading it earlier throws.
     */
    private lateinit var controller: LoginWebViewController

    /**
     * Set by the controller and consulted before urlLoadingListener for every navigation; null
     * means events are dropped.
     */
    private var eventListener: LoginWebViewEventListener? = null
    private var urlLoadingListener: AuthFragmentUrlLoadingListener? = null

    companion object {
        const val ARG_SHOULD_START_FROM_REGISTRATION = "should_start_from_registration"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        controller = createController()

        // The flow starts only on a fresh start; after recreation the page comes back from the
        // WebView state in onViewStateRestored instead. A missing argument or a false value both
        // lead to login.
        if (savedInstanceState == null) {
            if (arguments?.containsKey(ARG_SHOULD_START_FROM_REGISTRATION) == true &&
                    arguments?.getBoolean(ARG_SHOULD_START_FROM_REGISTRATION) == true
            ) {
                controller.startAccountCreation()
            } else {
                controller.startLogin()
            }
        }
    }

    abstract fun createController(): LoginWebViewController

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the WebView history into the fragment's own bundle, which onViewStateRestored
        // hands back.
        view?.webView?.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        savedInstanceState?.let {
            requireView().webView.restoreState(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initWebView()
    }

    /**
     * All cookies are cleared before each load, so the page opens without any earlier session.
     * From Lollipop on, removal is asynchronous and the load waits for its callback; the view is
     * null-checked because the fragment may have lost its view by then.
     */
    override fun loadUrl(url: String) {
        val cookieManager = CookieManager.getInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies {
                view?.webView?.loadUrl(url)
            }
        } else {
            @Suppress("DEPRECATION")
            cookieManager.removeAllCookie()
            requireView().webView.loadUrl(url)
        }
    }

    override fun showLoadingStub() {
        requireView().webView.visibility = View.GONE
        requireView().progressBar.visibility = View.VISIBLE
        requireView().errorPanel.visibility = View.GONE
    }

    override fun showErrorStub() {
        requireView().webView.visibility = View.GONE
        requireView().progressBar.visibility = View.GONE
        requireView().errorPanel.visibility = View.VISIBLE

        // Retry always restarts login, even if the screen was opened for registration.
        requireView().loginButton.setOnClickListener {
            controller.startLogin()
        }

        context?.let {
            Toast.makeText(it, R.string.sign_in_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun showMainView() {
        requireView().webView.visibility = View.VISIBLE
        requireView().progressBar.visibility = View.GONE
        requireView().errorPanel.visibility = View.GONE
    }

    final override fun setEventListener(eventListener: LoginWebViewEventListener) {
        this.eventListener = eventListener
    }

    final override fun removeEventListener() {
        this.eventListener = null
    }

    fun setUrlLoadingListener(listener: AuthFragmentUrlLoadingListener) {
        this.urlLoadingListener = listener
    }

    private fun initWebView() {
        requireView().webView.webViewClient = getWebViewClient()

        // Below Lollipop the WebView is drawn with a software layer.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            requireView().webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return shouldOverrideUrlLoading(Uri.parse(url))
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return shouldOverrideUrlLoading(request.url)
            }

            /**
             * Returns true, which cancels the WebView load, only when the event listener did not
             * claim the URL (it returned false or is null) and the URL-loading listener claims it;
             * the main view is then shown. In every other case it returns false and the WebView
             * loads the URL, even after the event listener handled it.
             */
            private fun shouldOverrideUrlLoading(uri: Uri): Boolean {
                if (eventListener?.onUrlLoadStart(uri.toString()) != true) {
                    if (urlLoadingListener?.onUrlLoadStart(uri) == true) {
                        showMainView()
                        return true
                    }
                }

                return false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // The controller reacts by showing the error stub and flagging the next
                // page-finished event.
                eventListener?.onError()
            }

            /**
             * Also called after a failed load, which is why the controller keeps a flag to keep
             * the error panel up.
             */
            override fun onPageFinished(view: WebView?, url: String) {
                eventListener?.onUrlLoadFinish(url)
            }
        }
    }

    /**
     * Second-chance handler for navigations the controller's listener leaves alone; returning true
     * stops the load.
     */
    interface AuthFragmentUrlLoadingListener {
        fun onUrlLoadStart(uri: Uri): Boolean
    }
}

/**
 * Each access runs findViewById on the inflated fragment_auth layout, with no caching.
 */
private val View.webView get() = findViewById<WebView>(R.id.webView)
private val View.progressBar get() = findViewById<View>(R.id.progressBar)
private val View.errorPanel get() = findViewById<View>(R.id.errorPanel)
private val View.loginButton get() = findViewById<View>(R.id.loginButton)
