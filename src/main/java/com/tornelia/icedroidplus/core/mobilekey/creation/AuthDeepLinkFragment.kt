/*
 * Authenticates a deep link with the token id and invite code passed in as arguments, then reports
 * the outcome to the host through AuthDeepLinkFragmentListener. onCreate reads both arguments and
 * fails at once if either is missing. Once the view exists, the fragment starts collecting the
 * view model's uiState, then calls authenticateDeepLink only while the state is still Empty.
 * Success passes the reservation id to the host and errors are logged and reported as a failure,
 * with the progress bar set to fixed values along the way.
 */
package com.tornelia.icedroidplus.core.mobilekey.creation

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.coroutineScope
import com.tornelia.icedroidplus.core.R
import com.tornelia.icedroidplus.core.application.IceApp
import com.allatro.auth.AllatroBaseCredentialsProvider
import kotlinx.coroutines.flow.collect
import timber.log.Timber

class AuthDeepLinkFragment : Fragment(R.layout.fragment_auth_deep_link) {

    interface AuthDeepLinkFragmentListener {
        fun onDeepLinkAuthSuccess(reservationId: String)
        fun onDeepLinkAuthFailed()
    }

    lateinit var progressBar: ProgressBar

    /**
     * Scoped to the fragment through viewModels(), so the state and any running request are kept
     * when the view is recreated.
     */
    private val deepLinkViewModel: AuthDeepLinkViewModel by viewModels()

    /**
     * Resolved from the context on each use; it is null while detached.
     */
    private val listener: AuthDeepLinkFragmentListener?
        get() = context as? AuthDeepLinkFragmentListener

    private lateinit var tokenID: String
    private lateinit var inviteCode: String

    private fun getCredentialsProvider(): AllatroBaseCredentialsProvider {
        val credentialsProvider = IceApp.get(requireContext()).iceAllatroGlue.credentialsProvider
        return credentialsProvider.takeIf { it is AllatroBaseCredentialsProvider }
            ?.let { it as AllatroBaseCredentialsProvider }
            ?: throw IllegalStateException(
                "Can't use Auth fragment with $credentialsProvider, need AllatroBaseCredentialsProvider"
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both arguments are required, and buildFragmentForAuthDeeplink sets both. A fragment
        // created any other way throws IllegalStateException here.
        tokenID = arguments?.getString(ARGS_TOKEN) ?: throw IllegalStateException(
            "Can't show Authenticate DeepLink without Token id"
        )

        inviteCode = arguments?.getString(ARGS_INVITE_CODE) ?: throw IllegalStateException(
            "Can't show Authenticate DeepLink without Invite Code"
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(R.id.progressBarAuth)

        // Collection is tied to the view's lifecycle, so it ends when the view is destroyed and a
        // new view starts a new collector.
        viewLifecycleOwner.lifecycle.coroutineScope.launchWhenCreated {
            deepLinkViewModel.uiState.collect {
                when (it) {
                    is LatestNewsUiState.Success -> {
                        progressBar.progress = 10
                        // Hands the host the reservation_id from the success payload.
                        listener?.onDeepLinkAuthSuccess(it.data.reservation_id)
                    }
                    is LatestNewsUiState.Error -> {
                        progressBar.progress = 10
                        // The host is notified before the error is logged.
                        listener?.onDeepLinkAuthFailed()
                        Timber.e(it.exception, "FirebaseDynamicLinks AuthDeepLink")
                    }
                    else -> {
                        // Covers Empty and any other state that is neither Success nor Error.
                        Timber.d("Nothing found while calling Deeplink auth api")
                    }
                }
            }
        }

        // Start authentication only while no result is held yet
        if (deepLinkViewModel.uiState.value is LatestNewsUiState.Empty) {
            progressBar.progress = 3
            // Resolves the provider at this point, so a provider of the wrong type throws here
            // before any request is made.
            deepLinkViewModel.authenticateDeepLink(tokenID, inviteCode, getCredentialsProvider())
        }
    }

    /**
     * Fails on attach unless the host implements the listener, so the listener getter only returns
     * null when detached.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is AuthDeepLinkFragmentListener) {
            throw RuntimeException("$context must implement AuthDeepLinkFragmentListener")
        }
    }

    companion object {
        private const val ARGS_TOKEN = "ARGS_TOKEN"
        private const val ARGS_INVITE_CODE = "ARGS_INVITE_CODE"
        /**
         * Public tag that callers can use when adding or finding this fragment.
         */
        const val FRAGMENT_TAG = "AUTH_DEEPLINK_FRAGMENT_TAG"

        /**
         * Puts both values into the arguments bundle, which is where onCreate requires them to be.
         */
        fun buildFragmentForAuthDeeplink(token: String, inviteCode: String): AuthDeepLinkFragment {
            val fragment = AuthDeepLinkFragment()
            val bundle = Bundle()
            bundle.putString(ARGS_TOKEN, token)
            bundle.putString(ARGS_INVITE_CODE, inviteCode)
            fragment.arguments = bundle
            return fragment
        }
    }
}
