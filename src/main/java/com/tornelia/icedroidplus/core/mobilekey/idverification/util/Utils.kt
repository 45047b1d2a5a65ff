/*
 * Shared helpers for the ID-verification screens. They show an error fragment, download an image
 * with HTTP Basic authentication, store and read typed values in a private preferences file named
 * TEMP_SETTINGS, and fetch description text with escaped line breaks turned into real ones.
 * saveSetting and getSetting choose the typed accessor from the runtime type of the value or the
 * default.
 */
package com.tornelia.icedroidplus.core.mobilekey.idverification.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.acuant.acuantcommon.model.Credential
import com.tornelia.icedroidplus.core.mobilekey.idverification.fragments.IdVerificationErrorFragment
import com.tornelia.icedroidplus.core.utility.IceDescriptions
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

internal fun showError(
    fragmentManager: FragmentManager,
    fragmentLayout: Int,
    tag: String,
    title: String,
    message: String,
    callback: () -> Unit
) {
    val fragment = IdVerificationErrorFragment.newInstance(title, message, callback)
    // The error fragment replaces the current one and goes on the back stack, so Back returns to
    // the previous fragment. commit schedules the change and throws if state has already been
    // saved.
    fragmentManager.beginTransaction()
        .replace(fragmentLayout, fragment, tag)
        .addToBackStack(null)
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .commit()
}

@Throws(IOException::class)
internal fun loadAssureIDImage(url: String?, cred: Credential?): Bitmap? {
    if (url == null || cred == null) return null
    val authURL = URL(url)
    val conn = authURL.openConnection() as HttpURLConnection
    val userCredentials = "${cred.username}:${cred.password}"
    val basicAuth = "Basic " + String(Base64.encode(userCredentials.toByteArray(), 0))
    conn.setRequestProperty("Authorization", basicAuth)
    conn.useCaches = false
    // connect runs outside the try, so a connection failure reaches the caller as an IOException,
    // while a stream that fails to decode gives null. The call blocks, so callers must stay off
    // the main thread.
    conn.connect()
    return try {
        BitmapFactory.decodeStream(conn.getInputStream())
    } catch (e: Exception) {
        null
    }
}

internal fun saveSetting(context: Context, key: String, value: Any) {
    val editor = context.getSharedPreferences("TEMP_SETTINGS", Context.MODE_PRIVATE).edit()
    when (value) {
        is Boolean -> editor.putBoolean(key, value)
        is String -> editor.putString(key, value)
        is Int -> editor.putInt(key, value)
        is Float -> editor.putFloat(key, value)
        is Long -> editor.putLong(key, value)
        else -> editor.putString(key, value.toString())
    }
    editor.commit()
}

@Suppress("UNCHECKED_CAST")
internal fun <T> getSetting(context: Context, key: String, defaultValue: T): T {
    val sharedPrefs = context.getSharedPreferences("TEMP_SETTINGS", Context.MODE_PRIVATE)
    return when (defaultValue) {
        is Boolean -> sharedPrefs.getBoolean(key, defaultValue) as T
        is String -> sharedPrefs.getString(key, defaultValue) as T
        is Int -> sharedPrefs.getInt(key, defaultValue) as T
        is Float -> sharedPrefs.getFloat(key, defaultValue) as T
        is Long -> sharedPrefs.getLong(key, defaultValue) as T
        else -> sharedPrefs.getString(key, defaultValue.toString()) as T
    }
}

internal fun getIceDescription(context: Context? = null, node: String): String {
    return IceDescriptions.get(context, "idVerification", node).replace("\\n", "\n")
}

/**
 * Without a separate JVM name, this extension and the top-level function would both compile to a
 * static getIceDescription(Context, String) and clash.
 */
@JvmName("getIceDescriptionOf")
internal fun Context.getIceDescription(node: String): String = getIceDescription(this, node)
