/*
 * Supplies a shared OpenKeyManager for an app id and tracks whether that manager must be
 * initialized before it is used.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

import android.app.Application

import com.openkey.sdk.OpenKeyManager

internal interface OpenKeyInstanceProvider {
    fun getInstance(application: Application, appId: String): OpenKeyManager

    fun isInitializationRequired(appId: String): Boolean

    fun setInitializationRequired(appId: String, required: Boolean)
}
