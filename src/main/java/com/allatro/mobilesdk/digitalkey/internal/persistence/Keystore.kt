/*
 * Declares a string key-value store whose removal may throw NoSuchAlgorithmException.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import java.security.NoSuchAlgorithmException

interface Keystore {

    fun put(key: String, value: String)

    fun get(key: String): String?

    @Throws(NoSuchAlgorithmException::class)
    fun remove(key: String)

    fun clear()
}
