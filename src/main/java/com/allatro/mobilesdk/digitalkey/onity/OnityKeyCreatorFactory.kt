/*
 * Builds the key creator for AllatroLockType.ONITY. It is a NoWalletKeyCreator over an
 * OnitySdkWrapper. That wrapper's OnityLockOpener drives a new TRFramework through DKFramework and
 * keeps the last authorized auth code in an OnityAuthCodeCache. One Gson both parses key material
 * in the wrapper and reads replies in the key material downloader.
 */
package com.allatro.mobilesdk.digitalkey.onity

import android.content.Context

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.ApiEnvironment
import com.allatro.mobilesdk.digitalkey.KeyCreator
import com.allatro.mobilesdk.digitalkey.KeyCreatorFactory
import com.allatro.mobilesdk.digitalkey.internal.AllatroLockType
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloaderImpl
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletKeyCreator
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.allatro.mobilesdk.digitalkey.onity.internal.DKFramework
import com.allatro.mobilesdk.digitalkey.onity.internal.OnityAuthCodeCache
import com.allatro.mobilesdk.digitalkey.onity.internal.OnityLockOpener
import com.allatro.mobilesdk.digitalkey.onity.internal.OnitySdkWrapper
import com.google.gson.Gson
import com.utc.fs.trframework.TRFramework

import okhttp3.OkHttpClient

/**
 * Onity keys are no-wallet keys: the downloaded key material holds the auth code TRFramework opens with.
 */
class OnityKeyCreatorFactory : KeyCreatorFactory {

    override fun getLockType() = AllatroLockType.ONITY

    override fun buildKeyCreator(context: Context, keystore: Keystore, logger: Logger, environment: ApiEnvironment): KeyCreator {
        val gson = Gson()
        // Every call builds its own OnityAuthCodeCache, so key creators made by separate calls
        // never share a cached auth code.
        val lockOpener = OnityLockOpener(OnityAuthCodeCache(), DKFramework(TRFramework()))
        val sdkWrapper = OnitySdkWrapper(lockOpener, keystore, KeyMaterialDownloaderImpl(gson, OkHttpClient(), logger), gson, logger)
        // The creator is tagged with the same lock type this factory reports, so the two cannot
        // disagree.
        return NoWalletKeyCreator(sdkWrapper, getLockType(), logger)
    }
}
