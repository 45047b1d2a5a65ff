/*
 * Hosts the account login and registration web flow on top of AuthFragment and reports each
 * outcome to the host activity through AccountWebViewFragmentListener. The controller it builds
 * combines the app's credentials provider with an auth-success listener. That listener exchanges
 * the returned auth code through performAuth, and the subscription is held in a
 * CompositeDisposable that is disposed when the view is destroyed. A URL listener set after the
 * view is created sends vendor-host links to a Custom Tab and reports when register or login pages
 * start loading. onResume switches the window to adjust-resize and onPause restores the saved
 * mode, so the two must stay paired.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.tornelia.icedroidplus.core.mobilekey.util.MobileKeyEventHandler
import com.allatro.auth.AllatroBaseCredentialsProvider
import com.allatro.auth.ui.AuthFragment
import com.allatro.auth.ui.AuthSuccessListener
import com.allatro.auth.ui.LoginWebViewController
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class AccountWebViewFragment : AuthFragment() {

    /**
     * Looked up from the current context on every access, so it is null while detached; onAttach
     * rejects hosts that do not implement the interface.
     */
    private val listener: AccountWebViewFragmentListener?
        get() = context as? AccountWebViewFragmentListener

    /**
     * Soft input mode saved in onResume and written back in onPause; it stays 0 until the first
     * resume.
     */
    private var windowSoftInputMode = 0

    private fun getCredentialsProvider(): AllatroBaseCredentialsProvider {
        val credentialsProvider =
            IceApp.get(requireContext()).iceAllatroGlue.credentialsProvider
        // Throws IllegalStateException when the app's provider is any other type, so the
        // controller and performAuth always get an AllatroBaseCredentialsProvider.
        return credentialsProvider.takeIf { it is AllatroBaseCredentialsProvider }
            ?.let { it as AllatroBaseCredentialsProvider }
            ?: throw IllegalStateException(
                "Can't use Auth fragment with $credentialsProvider, need AllatroBaseCredentialsProvider"
            )
    }

    private fun getAuthSuccessListener(): AuthSuccessListener {
        return object : AuthSuccessListener {
            override fun onAuthSuccess(authCode: String) {
                // The code exchange runs on the io scheduler and its result is delivered on the
                // main thread. Success notifies the host and any error shows the error stub. The
                // subscription joins disposable, so it is cancelled in onDestroyView.
                getCredentialsProvider().performAuth(authCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        listener?.onAuthSuccess()
                    }, {
                        showErrorStub()
                    }).addTo(disposable)
            }

            override fun onRegistrationSuccess() {
                listener?.onAccountCreated()
            }
        }
    }

    /**
     * Builds the controller from three parts: the provider, the success listener above and the
     * app's logger, both of the latter taken from iceAllatroGlue.
     */
    override fun createController(): LoginWebViewController {
        return LoginWebViewController(
            this, getCredentialsProvider(), getAuthSuccessListener(),
            IceApp.get(requireContext()).iceAllatroGlue.logger
        )
    }

    private var disposable = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Each new view gets a new composite that holds the previous one as a member. Disposing
        // the current composite therefore also disposes the earlier one.
        disposable = CompositeDisposable(disposable)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUrlLoadingListener(object : AuthFragmentUrlLoadingListener {
            // Checks run in order, so a vendor-host URL that contains "login?next" only opens the
            // Custom Tab. Only the vendor host returns true. Every other URL returns false, for
            // example ".../register?next=..." after telling the host the registration page is
            // loading.
            override fun onUrlLoadStart(uri: Uri): Boolean {
                // Links to the vendor site open in a Custom Tab instead of the login web view
                if ("vendor.example".equals(uri.host, ignoreCase = true)) {
                    val customTabIntent = CustomTabsIntent.Builder().build()
                    customTabIntent.launchUrl(
                        requireActivity(),
                        uri
                    )
                    return true
                } else if (uri.toString().contains("register?next")) {
                    listener?.onRegistrationPageLoadStarted()
                } else if (uri.toString().contains("login?next")) {
                    listener?.onLoginPageLoadStarted()
                }
                return false
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops any pending performAuth subscription so its callbacks cannot reach the listener or
        // the view after teardown.
        disposable.dispose()
        requireView().findViewById<WebView>(R.id.webView).destroy()
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?: return
        // Remember the activity's input mode so it can be restored in onPause
        windowSoftInputMode = activity.window.attributes.softInputMode
        activity.window.setSoftInputMode(INPUT_METHOD_CHOICE)
        // The login builder sets no arguments, so a missing bundle or key reads as false and the
        // login screen is reported.
        val startFromRegistration = arguments?.getBoolean(ARG_REGISTER, false) ?: false
        if (startFromRegistration) {
            MobileKeyEventHandler.getInstance().onRegistrationScreen(activity)
        } else {
            MobileKeyEventHandler.getInstance().onLoginScreen(activity)
        }
    }

    override fun onPause() {
        super.onPause()
        // Puts back the mode captured in the latest onResume.
        requireActivity().window.setSoftInputMode(windowSoftInputMode)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is AccountWebViewFragmentListener) {
            throw RuntimeException("$context must implement AccountWebViewFragmentListener")
        }
    }

    interface AccountWebViewFragmentListener {
        fun onAccountCreated()
        fun onAuthSuccess()
        fun onLoginPageLoadStarted()
        fun onRegistrationPageLoadStarted()
    }

    companion object {
        /**
         * Only buildFragmentForRegistration sets this key, to true.
         */
        private const val ARG_REGISTER = "should_start_from_registration"

        private const val INPUT_METHOD_CHOICE = SOFT_INPUT_ADJUST_RESIZE

        @JvmStatic
        fun buildFragmentForLogin(): AccountWebViewFragment {
            return AccountWebViewFragment()
        }

        @JvmStatic
        fun buildFragmentForRegistration(): AccountWebViewFragment {
            val fragment = AccountWebViewFragment()
            val args = Bundle()
            args.putBoolean(ARG_REGISTER, true)
            fragment.arguments = args
            return fragment
        }
    }
}
