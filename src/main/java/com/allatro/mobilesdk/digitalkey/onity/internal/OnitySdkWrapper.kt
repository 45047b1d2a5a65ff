/*
 * Plugs OnityKey into the shared no-wallet wrapper. Key material is JSON that Gson parses into an
 * OnityKey, and material whose auth code is blank is refused.
 */
package com.allatro.mobilesdk.digitalkey.onity.internal

import com.allatro.android.logger.Logger
import com.allatro.mobilesdk.digitalkey.internal.api.clients.KeyMaterialDownloader
import com.allatro.mobilesdk.digitalkey.internal.keycreator.nowallet.NoWalletSdkWrapperImpl
import com.allatro.mobilesdk.digitalkey.internal.persistence.Keystore
import com.google.gson.Gson

internal class OnitySdkWrapper(
    lockOpener: OnityLockOpener,
    keystore: Keystore,
    keyDownloader: KeyMaterialDownloader,
    private val gson: Gson,
    logger: Logger
) : NoWalletSdkWrapperImpl<OnityKey>(lockOpener, keystore, keyDownloader, logger) {

    override fun validateKeyMaterial(keyMaterial: String) {
        // require throws IllegalArgumentException. For example, material whose auth_code is only
        // spaces parses fine but fails here, because that code is blank.
        require(mapKeyInfoToVendorKey(keyMaterial).authCode.isNotBlank()) { "Invalid auth code" }
    }

    override fun mapKeyInfoToVendorKey(keyMaterial: String): OnityKey = gson.fromJson(keyMaterial, OnityKey::class.java)
}
