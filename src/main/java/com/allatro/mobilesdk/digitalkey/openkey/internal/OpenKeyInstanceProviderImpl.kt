/*
 * Process-wide singleton that caches one OpenKeyManager bound to the last app id it was given,
 * plus a flag saying whether that manager must be initialized again. A new manager, or a switch to
 * another app id, turns the flag back on, so callers run a full initialize before they only
 * refresh keys.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

import android.app.Application

import com.openkey.sdk.OpenKeyManager

internal object OpenKeyInstanceProviderImpl : OpenKeyInstanceProvider {

    private var initializationRequired: Boolean = true
    private var cachedAppId: String? = null
    private var openKeyManager: OpenKeyManager? = null

    override fun isInitializationRequired(appId: String): Boolean {
        return openKeyManager == null || initializationRequired || cachedAppId != appId
    }

    override fun setInitializationRequired(
        appId: String,
        required: Boolean,
    ) {
        // A mismatched app id keeps the flag set, so clearing it only works for the cached id.
        initializationRequired = required || cachedAppId != appId
    }

    @Synchronized
    override fun getInstance(
        application: Application,
        appId: String
    ): OpenKeyManager {
        // Swapping the app id replaces the cached manager, so only one id is live at a time.
        if (openKeyManager == null || cachedAppId != appId) {
            initializationRequired = true
            openKeyManager = OpenKeyManager
                .getInstance()
                .apply { init(application, appId) }
            cachedAppId = appId
        }

        return requireNotNull(openKeyManager)
    }
}
