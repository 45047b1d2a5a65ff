/*
 * Stores one app-install record in SharedPreferences as Gson JSON under a single key and reads it
 * back. Writing an AbsentAppInstall removes the key, so a later read finds no entry and yields
 * AbsentAppInstall again.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.content.SharedPreferences

import com.google.gson.Gson
import com.allatro.mobilesdk.digitalkey.internal.api.models.AbsentAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.AllatroAppInstall
import com.allatro.mobilesdk.digitalkey.internal.api.models.SdkInternalAppInstall

internal class AppInstallPersisterImpl(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson
) : AppInstallPersister {
    /**
     * Returns AbsentAppInstall when nothing is stored; otherwise the stored JSON is read back as
     * AllatroAppInstall.
     */
    override fun getAppInstall(): SdkInternalAppInstall {
        return if (sharedPreferences.contains(KEY)) {
            val stringValue = sharedPreferences.getString(KEY, "")
            gson.fromJson(stringValue, AllatroAppInstall::class.java)
        } else {
            AbsentAppInstall
        }
    }

    override fun setAppInstall(appInstall: SdkInternalAppInstall) {
        val editor = sharedPreferences.edit()
        when (appInstall) {
            is AbsentAppInstall -> editor.remove(KEY)
            is AllatroAppInstall -> editor.putString(KEY, gson.toJson(appInstall))
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getAppInstall already sees the change.
        editor.apply()
    }

    private companion object {
        const val KEY = "app_install_id"
    }

}
