/*
 * Contracts of the sign-in screen: the view loads URLs, shows a loading, error or main state and
 * reports page events to the one listener set by setEventListener; AuthSuccessListener receives
 * the authorization code.
 */
package com.allatro.auth.ui

/**
 * The screen of the sign-in web pages.
 */
interface LoginWebView {
    fun loadUrl(url: String)

    fun showLoadingStub()

    fun showErrorStub()

    fun showMainView()

    fun setEventListener(eventListener: LoginWebViewEventListener)

    fun removeEventListener()
}

interface LoginWebViewEventListener {
    /** @return true when the URL is handled and must not be loaded */
    fun onUrlLoadStart(url: String): Boolean

    fun onUrlLoadFinish(url: String)

    fun onError()
}

interface AuthSuccessListener {
    fun onAuthSuccess(authCode: String)

    fun onRegistrationSuccess()
}
