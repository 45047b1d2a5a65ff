/*
 * Each read takes the default to return for a missing key; writes and remove act on one key at a
 * time, with no batch or clear.
 */
package com.tornelia.icedroidplus.core.mobilekey

/**
 * A small key/value store for the mobile-key flow's settings and states.
 */
interface KeyValuePersister {
    fun putString(key: String, value: String)
    fun getString(key: String, default: String): String
    fun putInt(key: String, value: Int)
    fun getInt(key: String, default: Int): Int
    fun putBoolean(key: String, value: Boolean)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun remove(key: String)
}
