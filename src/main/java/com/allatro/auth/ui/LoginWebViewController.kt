/*
 * Builds account-service URLs for either the OAuth authorize page or the registration page and
 * loads them into a LoginWebView. Its constructor registers an event listener that watches every
 * navigation. Reaching the configured redirect URL with a code reports success and detaches the
 * listener, so later events are ignored. Reaching a registration-complete page reports
 * registration success. Load errors show the error stub, and a flag stops the page-finished event
 * that follows an error from replacing that stub with the main view.
 */
package com.allatro.auth.ui

import android.net.Uri

import com.allatro.android.logger.Logger
import com.allatro.auth.AllatroBaseCredentialsProvider

class LoginWebViewController(
    private val webView: LoginWebView,
    private val credentialsProvider: AllatroBaseCredentialsProvider,
    private val authSuccessListener: AuthSuccessListener,
    private val logger: Logger
) {

    init {
        webView.setEventListener(object : LoginWebViewEventListener {
            // Set by onError and cleared by the next onUrlLoadFinish, so only the finish event
            // right after an error is skipped.
            private var errorLoadingFlag = false

            override fun onUrlLoadStart(url: String): Boolean {
                logger.debug("Auth web view started load of URL '$url'")
                // The loading stub is shown for every navigation, including those this listener
                // then claims.
                webView.showLoadingStub()

                // Reaching the redirect URL ends the login: the code is taken from the "code" query
                // parameter and further events are dropped. Without a code the error panel is shown.
                if (url.startsWith(credentialsProvider.authConfig.redirectUrl)) {
                    val code = Uri.parse(url).getQueryParameter("code")
                    if (code == null) {
                        logger.error("Auth web view is redirected without an auth code")
                        webView.showErrorStub()
                        return true
                    }
                    logger.debug("Auth web view is redirected to auth success page")
                    authSuccessListener.onAuthSuccess(code)
                    webView.removeEventListener()
                    return true
                } else if (url.endsWith("register/complete")) {
                    logger.debug("Auth web view is redirected to account registration completed page")
                    authSuccessListener.onRegistrationSuccess()
                    return true
                }
                // False leaves the URL to the fragment's URL-loading listener.
                return false
            }

            override fun onUrlLoadFinish(url: String) {
                logger.debug("Auth web view finished loading of URL '$url'")
                if (!errorLoadingFlag) {
                    webView.showMainView()
                } else {
                    errorLoadingFlag = false
                }
            }

            override fun onError() {
                logger.error("Error in auth web view")
                errorLoadingFlag = true
                webView.showErrorStub()
            }
        })
    }

    /**
     * The authorize path and query are added as an already-encoded string on top of the account
     * endpoint, so its separators are kept rather than escaped again.
     */
    private fun buildOauthUri(
        accountEndpoint: String,
        oAuthClientId: String,
        oAuthRedirectUrl: String
    ): Uri {
        val oAuthUri = buildOauthRedirectUrl(oAuthClientId, oAuthRedirectUrl)
        return Uri.parse(accountEndpoint).buildUpon().appendEncodedPath(oAuthUri).build()
    }

    /**
     * Produces a relative authorize path whose query carries response_type=code, the client id and
     * the redirect URL, each escaped by appendQueryParameter.
     */
    private fun buildOauthRedirectUrl(oAuthClientId: String, oAuthRedirectUrl: String): String {
        return Uri.Builder().appendEncodedPath("oauth/authorize")
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", oAuthClientId)
            .appendQueryParameter("redirect_uri", oAuthRedirectUrl)
            .toString()
    }

    /**
     * The full authorize path travels as the escaped value of the next query parameter on the
     * endpoint's register path.
     */
    private fun buildRegistrationUri(
        accountEndpoint: String,
        oAuthClientId: String,
        oAuthRedirectUrl: String
    ): Uri {
        val nextUrl = buildOauthRedirectUrl(oAuthClientId, oAuthRedirectUrl)
        return Uri.parse(accountEndpoint).buildUpon().appendPath("register")
            .appendQueryParameter("next", nextUrl).build()
    }

    /**
     * The auth config is read on every call, so a changed environment or client id takes effect on
     * the next start.
     */
    private fun startLoading(operation: AccountOperation) {
        val authConfig = credentialsProvider.authConfig
        val uri = when (operation) {
            AccountOperation.LOGIN -> buildOauthUri(
                authConfig.apiEnvironment.accountApi,
                authConfig.clientId,
                authConfig.redirectUrl
            )
            AccountOperation.REGISTRATION -> buildRegistrationUri(
                authConfig.apiEnvironment.accountApi,
                authConfig.clientId,
                authConfig.redirectUrl
            )
        }
        webView.loadUrl(uri.toString())
    }

    fun startLogin() {
        startLoading(AccountOperation.LOGIN)
    }

    fun startAccountCreation() {
        startLoading(AccountOperation.REGISTRATION)
    }

    enum class AccountOperation {
        LOGIN, REGISTRATION
    }
}
