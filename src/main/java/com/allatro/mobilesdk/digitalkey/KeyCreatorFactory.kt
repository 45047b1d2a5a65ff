/*
 * Declares how a lock type supplies key creators. Implementers must give the keystore-based
 * builder and the lock type, while the key-manager overload is optional and forwards to the first
 * builder.
 */
package com.allatro.mobilesdk.digitalkey

import android.content.Context
import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore

interface KeyCreatorFactory {
    /**
     * This is the only builder without a default body, so every implementer writes it.
     */
    fun buildKeyCreator(
        context: Context,
        keystore: Keystore,
        logger: Logger,
        environment: ApiEnvironment
    ): KeyCreator

    // By default the key manager is ignored and the keystore-only overload is used.
    fun buildKeyCreator(
        context: Context,
        keyManager: KeyManager,
        keystore: Keystore,
        logger: Logger,
        environment: ApiEnvironment
    ): KeyCreator {
        return buildKeyCreator(context, keystore, logger, environment)
    }

    fun getLockType(): AllatroLockType
}
