/*
 * Subscribes in onCreate to the app's auth-needed signal, observed on the main thread, and
 * finishes the screen on any emission. The subscription lives until onDestroy.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tornelia.icedroidplus.core.application.IceApp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Base of the screens that need the guest's mobile-key account: when the credentials provider
 * forces a logout (the saved state is wiped by then), the screen closes.
 */
open class AuthenticatedUserActivity : AppCompatActivity() {

    private var authNeededSubscription: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authNeededSubscription = IceApp.get(this).iceAllatroGlue.authNeededSignal
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { finish() }
    }

    override fun onDestroy() {
        // Disposing stops a signal that arrives after destruction from calling finish(), and keeps
        // the signal from holding the destroyed activity.
        authNeededSubscription?.dispose()
        super.onDestroy()
    }

    /** Told when the guest has logged out of the mobile-key account. */
    interface LogoutListener {
        fun onLogout()
    }
}
