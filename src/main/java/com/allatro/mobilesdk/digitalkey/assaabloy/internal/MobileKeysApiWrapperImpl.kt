/*
 * Adapts the vendor's singleton MobileKeysApi to the MobileKeysApiWrapper interface, forwarding
 * initialization and exposing its state, and drives reader scanning with the injected
 * CustomOpeningTrigger. startScanning needs an initialized API that already holds the requested
 * key, and stopScanning undoes what it starts.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import android.content.Context

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.allatro.android.logger.Logger

internal class MobileKeysApiWrapperImpl(
    val context: Context,
    val openingTrigger: CustomOpeningTrigger,
    val logger: Logger,
) : MobileKeysApiWrapper {

    private val mobileKeysApi = MobileKeysApi.getInstance()

    override val isInitialized
        get() = mobileKeysApi.isInitialized

    override val mobileKeys: MobileKeys
        get() = mobileKeysApi.mobileKeys

    override fun initialize(
        apiConfiguration: ApiConfiguration,
        scanConfiguration: ScanConfiguration
    ) = mobileKeysApi.initialize(context, apiConfiguration, scanConfiguration)

    @Throws(MobileKeysException::class)
    override fun startScanning(keyId: String) {
        // first throws NoSuchElementException when no listed key passes the filter, so scanning is
        // never started for an unknown key; the matching key's card number then becomes the lock
        // service code to scan for.
        val mobileKey = mobileKeys.listMobileKeys().first(aahKeyFilter(keyId))
        mobileKeysApi.readerConnectionController.scanConfiguration
            .setLockServiceCodes(mobileKey.cardNumber.toInt())
        mobileKeysApi.readerConnectionController.scanConfiguration.rootOpeningTrigger
            .add(openingTrigger)
        mobileKeysApi.readerConnectionController.startScanning()
        mobileKeysApi.readerConnectionController.enableHce()
    }

    override fun stopScanning() {
        // Acts only while a scan is running, so calling it twice or before startScanning does
        // nothing; HCE is disabled before scanning stops, the reverse of the order in
        // startScanning.
        mobileKeysApi.readerConnectionController.takeIf { it.isScanning }?.run {
            mobileKeysApi.readerConnectionController.disableHce()
            mobileKeysApi.readerConnectionController.stopScanning()
        }
    }
}
