/*
 * Puts the ASSA ABLOY SDK entry points used by the initializer and keys behind one interface;
 * aahKeyFilter builds a predicate that is true when a vendor key's identifier equals the given key
 * id.
 */
package com.allatro.mobilesdk.digitalkey.assaabloy.internal

import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

internal interface MobileKeysApiWrapper {
    val isInitialized: Boolean

    val mobileKeys: MobileKeys

    fun initialize(apiConfiguration: ApiConfiguration, scanConfiguration: ScanConfiguration)

    /**
     * Can throw the vendor's MobileKeysException, which callers must handle.
     */
    @Throws(MobileKeysException::class)
    fun startScanning(keyId: String)

    fun stopScanning()
}

/**
 * The vendor's mobile key of a digital key carries the digital key's id.
 */
internal fun aahKeyFilter(keyId: String): (MobileKey) -> Boolean = { it.identifier == keyId }
