/*
 * Supplies Hafele key creators by reusing the JustIN-based creator from the Salto package, called
 * with the HAFELE lock type.
 */
package com.allatro.mobilesdk.digitalkey.hafele

import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.salto.internal.justinKeyCreator

/**
 * Hafele keys are no-wallet keys opened through the JustIN mobile SDK.
 */
class HafeleKeyCreatorFactory : KeyCreatorFactory {

    override fun getLockType() = AllatroLockType.HAFELE

    /**
     * Only the lock type, keystore and logger reach justinKeyCreator; the lock type passed in is
     * what tells the shared builder which vendor it is building for.
     */
    override fun buildKeyCreator(context: Context, keystore: Keystore, logger: Logger, environment: ApiEnvironment): KeyCreator =
        justinKeyCreator(getLockType(), keystore, logger)
}
