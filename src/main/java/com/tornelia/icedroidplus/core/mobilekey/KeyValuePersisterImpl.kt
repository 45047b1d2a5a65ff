/*
 * Maps each call onto the given preferences with one edit per write, so values show in memory at
 * once and reach disk later.
 */
package com.tornelia.icedroidplus.core.mobilekey

import android.content.SharedPreferences

/**
 * A [KeyValuePersister] kept in [SharedPreferences]; every write is applied in the background.
 */
class KeyValuePersisterImpl(private val prefs: SharedPreferences) : KeyValuePersister {
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    /**
     * Kotlin sees getString as nullable; a null falls back to the default, so the non-null String
     * return holds.
     */
    override fun getString(key: String, default: String): String = prefs.getString(key, default) ?: default
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    override fun remove(key: String) = prefs.edit().remove(key).apply()
}
