/*
 * Wires the ASSA ABLOY key creator from one opening trigger, one mobile keys wrapper and an SDK
 * initializer backed by a destroy persister for this lock type.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy

import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.AssaAbloyKeyCreator
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.AssaAbloySdkInitializer
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.CustomOpeningTrigger
import com.allatro.mobilesdk.digitalkey.assaabloy.internal.MobileKeysApiWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersisterImpl

/**
 * ASSA ABLOY keys live in the vendor's mobile keys SDK; the opening trigger is shared by the SDK wrapper and
 * the keys, so the keys hear how each opening ended.
 */
class AssaAbloyKeyCreatorFactory : KeyCreatorFactory {

    override fun getLockType() = AllatroLockType.ASSA_ABLOY

    /**
     * Each call builds a new object graph; nothing is cached between calls.
     */
    override fun buildKeyCreator(context: Context, keystore: Keystore, logger: Logger, environment: ApiEnvironment): KeyCreator {
        val openingTrigger = CustomOpeningTrigger(context, logger)
        // The same wrapper goes to the initializer and the key creator, so SDK initialization done
        // through one is visible through the other.
        val mobileKeysApi = MobileKeysApiWrapperImpl(context, openingTrigger, logger)
        // The persister receives the factory's own lock type, ASSA_ABLOY, so its records are tied
        // to this vendor.
        val sdkInitializer = AssaAbloySdkInitializer(mobileKeysApi, logger, LockSdkDestroyPersisterImpl(context, getLockType()))
        // The trigger and wrapper passed here must be the same instances built above; fresh ones
        // would not share the wrapper's state.
        return AssaAbloyKeyCreator(sdkInitializer, openingTrigger, mobileKeysApi, logger)
    }
}
