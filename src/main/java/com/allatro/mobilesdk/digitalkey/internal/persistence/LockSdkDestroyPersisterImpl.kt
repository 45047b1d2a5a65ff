/*
 * Keeps one SharedPreferences entry per lock type whose presence means a destroy was started but
 * not yet confirmed as finished. markAsDestroying adds the entry, markAsDestroyed removes it when
 * its Completable is subscribed, and shouldBeDestroyed reports whether it is present.
 */
package com.allatro.mobilesdk.digitalkey.internal.persistence

import android.content.Context
import android.content.SharedPreferences

import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType

import io.reactivex.Completable

import java.util.Locale

internal class LockSdkDestroyPersisterImpl(
    context: Context,
    lockType: AllatroLockType
) : LockSdkDestroyPersister {

    private val sharedPreferences = context.getSharedPreferences(
        "${context.packageName}_preferences", Context.MODE_PRIVATE
    )
    /**
     * For example, a type named FOO gives the key "com.allatro.destroy.key.foo"; the US locale keeps
     * lowercasing stable across device languages.
     */
    private val key = KEY_PREFIX + lockType.name.toLowerCase(Locale.US)

    override fun markAsDestroying() {
        sharedPreferences
            .edit()
            .putString(key, key)
            .apply()

    }

    /**
     * Nothing is removed until the returned Completable is subscribed to.
     */
    override fun markAsDestroyed(): Completable = Completable.fromAction {
        sharedPreferences
            .edit()
            .remove(key)
            .apply()
    }

    override fun shouldBeDestroyed(): Boolean = sharedPreferences.contains(key)

    companion object {
        private const val KEY_PREFIX = "com.allatro.destroy.key."
    }
}
