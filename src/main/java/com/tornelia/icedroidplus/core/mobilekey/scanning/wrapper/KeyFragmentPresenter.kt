/*
 * commands() is the only output; every other method is an input. Commands emitted while nothing
 * subscribes to commands() are not replayed.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import io.reactivex.Observable

/**
 * Decides what the digital-key wrapper shows while the phone gets ready for BLE (Bluetooth on, location
 * permission and location services): the fragment reports the BLE state and the user's answers, and carries
 * out the commands.
 */
interface KeyFragmentPresenter {
    fun commands(): Observable<KeyFragmentCommand>

    fun start()
    fun stop()

    /**
     * The user's or system's answers to the requests the commands made.
     */
    fun locationPermissionPermanentlyDenied()
    fun locationEnablingError()
    fun bluetoothEnablingDenied()
    fun locationEnablingDenied()

    /**
     * Reports of the BLE state each time it changes.
     */
    fun bleStateBluetoothNotAvailable()
    fun bleStateLocationPermissionNotGranted()
    fun bleStateBluetoothIsNotEnabled()
    fun bleStateLocationServicesNotEnabled()
    fun bleStateIsReady()
    fun bleStateClientError(error: Throwable)
}
