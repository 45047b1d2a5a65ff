/*
 * Builds the key creator for AllatroLockType.OPEN_KEY. It is a NoWalletKeyCreator over an
 * OpenKeySdkWrapper. The wrapper receives the application, the OpenKeyInstanceProviderImpl object,
 * a Gson, the key manager, the keystore and a key material downloader. It also receives an
 * OpenKeyOpener that is built from the same application and the same provider object. Only the
 * overload that takes a KeyManager produces a creator.
 */
package com.allatro.mobilesdk.digitalkey.openkey

import android.app.Application
import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.persistence.KeyManager
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.openkey.internal.OpenKeyInstanceProviderImpl
import com.allatro.mobilesdk.digitalkey.openkey.internal.OpenKeyOpener
import com.allatro.mobilesdk.digitalkey.openkey.internal.OpenKeySdkWrapper
import com.google.gson.Gson

import okhttp3.OkHttpClient

/**
 * OpenKey keys are no-wallet keys: the key material (auth code and rooms) is downloaded and kept in the
 * keystore, and its rooms are saved as the reservation's locks, which needs the key manager.
 */
class OpenKeyCreatorFactory : KeyCreatorFactory {

    override fun getLockType() = AllatroLockType.OPEN_KEY

    /**
     * Throws UnsupportedOperationException on every call, so callers must use the overload that
     * takes a KeyManager.
     */
    override fun buildKeyCreator(context: Context, keystore: Keystore, logger: Logger, environment: ApiEnvironment): KeyCreator =
        throw UnsupportedOperationException("OpenKey keys need the key manager")

    override fun buildKeyCreator(
        context: Context,
        keyManager: KeyManager,
        keystore: Keystore,
        logger: Logger,
        environment: ApiEnvironment
    ): KeyCreator {
        // The cast throws ClassCastException if the application context is not an Application. The
        // wrapper and opener get this application, never the context that was passed in.
        val application = context.applicationContext as Application
        // One Gson serves both the wrapper and the downloader.
        val gson = Gson()
        // The wrapper and the opener are given the same OpenKeyInstanceProviderImpl object, so
        // both work through one provider.
        val sdkWrapper = OpenKeySdkWrapper(
            application,
            OpenKeyInstanceProviderImpl,
            gson,
            keyManager,
            OpenKeyOpener(application, OpenKeyInstanceProviderImpl),
            keystore,
            KeyMaterialDownloaderImpl(gson, OkHttpClient(), logger),
            logger
        )
        // The lock type comes from getLockType(), so the creator's tag matches what this factory
        // reports.
        return NoWalletKeyCreator(sdkWrapper, getLockType(), logger)
    }
}
