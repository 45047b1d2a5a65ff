/*
 * Builds the Dormakaba key creator by picking vendor credentials for the server environment, then
 * wiring the LEGIC SDK manager, a Room-backed blacklist store, an SDK initializer and a destroy
 * persister into one graph. The blacklist manager is handed to both the init wrapper and the key
 * creator, and the creator's SDK wrapper is taken from that same init wrapper, so these parts
 * share state. Every call builds a fresh graph, including a new database instance.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba

import android.content.Context

import androidx.room.Room

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.ProdEnvironment
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaEnvironment
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaKeyCreator
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.DormakabaSettings
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.ProdDormakabaEnvironment
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.StagingDormakabaEnvironment
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitWrapperImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.init.DormakabaSdkInitializerImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManager
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.DormakabaBlacklistKeyManagerImpl
import com.allatro.mobilesdk.digitalkey.dormakaba.internal.persistence.db.InternalDormokabaDatabase
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.internal.persistence.LockSdkDestroyPersisterImpl
import com.legic.mobile.sdk.api.LegicMobileSdkManagerFactory

class DormakabaKeyCreatorFactory : KeyCreatorFactory {

    override fun getLockType() = AllatroLockType.DORMAKABA

    override fun buildKeyCreator(
        context: Context,
        keystore: Keystore,
        logger: Logger,
        environment: ApiEnvironment
    ): KeyCreator {

        // Only an environment whose host matches ProdEnvironment gets production credentials; any
        // other environment, including custom ones, falls back to staging.
        val dormakabaEnvironment: DormakabaEnvironment = when {
            environment.hostMatches(ProdEnvironment) -> ProdDormakabaEnvironment
            else -> StagingDormakabaEnvironment
        }

        // Logs class names only, so the credentials chosen above never reach the log.
        logger.info("Dormakaba key creator factory: server environment is '${environment::class.java.simpleName}' -> '${dormakabaEnvironment::class.java.simpleName}' is used")

        // Wallet credentials vary with the environment, but the server URL is the same fixed value
        // for both.
        val dormakabaSettings = DormakabaSettings(
            walletId = dormakabaEnvironment.walletId,
            walletUserName = dormakabaEnvironment.walletUserName,
            walletPassword = dormakabaEnvironment.walletPassword,
            serverUrl = "https://api.legicconnect.com/public"
        )

        val lockSdkDestroyPersister = LockSdkDestroyPersisterImpl(context, AllatroLockType.DORMAKABA)

        val sdkManager = LegicMobileSdkManagerFactory.getInstance(context)

        // Room defers opening the database until first use, so building it here does no disk work;
        // the file name must stay stable or previously stored blacklist entries would no longer be
        // found.
        val dormakabaDb = Room.databaseBuilder(
            context,
            InternalDormokabaDatabase::class.java,
            "mobileSdkDormakabaDB"
        ).build()

        val blacklistKeyDao = dormakabaDb.blacklistKeyDao()

        val dormakabaBlacklistKeyManager: DormakabaBlacklistKeyManager =
            DormakabaBlacklistKeyManagerImpl(
                blacklistKeyDao
            )

        val dormakabaSdkInitWrapper = DormakabaSdkInitWrapperImpl(
            dormakabaBlacklistKeyManager = dormakabaBlacklistKeyManager,
            sdk = sdkManager,
            settings = dormakabaSettings,
            logger = logger
        )

        val vendorSdkInitializer = DormakabaSdkInitializerImpl(
            vendorSdkInitWrapper = dormakabaSdkInitWrapper,
            logger = logger,
            lockSdkDestroyPersister = lockSdkDestroyPersister,
        )

        // Reusing the init wrapper's SDK wrapper ties the key creator to the same SDK instance
        // that initialization prepares.
        val mobilekeyApiWrapper = dormakabaSdkInitWrapper.sdkWrapper

        return DormakabaKeyCreator(
            blacklistKeyManager = dormakabaBlacklistKeyManager,
            sdkInitializer = vendorSdkInitializer,
            dormakabaSdkWrapper = mobilekeyApiWrapper,
            logger = logger,
        )
    }
}
