/*
 * Turns the callbacks into commands pushed through a PublishSubject, so only subscribers present
 * at send time see them. While stopped, send holds back commands, keeping only the newest in
 * pending, and the next start sends it. The first start sends
 * ShowLoadingAndStartBleStatusListening instead, and listening then stays true. lastCommand
 * filters out repeats of ShowKeyFragment only.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The BLE state is listened to from the first start on; each state becomes the request or message that
 * fixes it, and a ready phone gets the key screen. The location permission is asked for once, after that a
 * missing permission is a message with a button that asks again. While stopped, the latest command waits
 * for the next start.
 */
class BleWrapperPresenterImpl : KeyFragmentPresenter {

    private val commands = PublishSubject.create<KeyFragmentCommand>()
    private var started = false
    private var listening = false
    /**
     * Holds one command: a second send while stopped overwrites the first.
     */
    private var pending: KeyFragmentCommand? = null
    private var lastCommand: KeyFragmentCommand? = null
    private var locationPermissionRequested = false

    override fun commands(): Observable<KeyFragmentCommand> = commands

    override fun start() {
        started = true
        if (!listening) {
            listening = true
            send(ShowLoadingAndStartBleStatusListening)
        } else {
            // Example: if BLE turns off and then on again while stopped, pending ends as
            // ShowKeyFragment, and only that is sent here.
            pending?.let { send(it) }
        }
        // Also cleared on the first start, so a command queued before it is dropped in favour of
        // the loading command.
        pending = null
    }

    override fun stop() {
        started = false
    }

    private fun send(command: KeyFragmentCommand) {
        if (!started) {
            pending = command
        } else if (command != ShowKeyFragment || lastCommand != ShowKeyFragment) {
            // a ready phone that stays ready keeps its key screen
            lastCommand = command
            commands.onNext(command)
        }
    }

    override fun locationPermissionPermanentlyDenied() = send(ShowLocationPermissionPermanentlyDenied)

    override fun locationEnablingError() = send(ShowLocationEnablingError)

    override fun bluetoothEnablingDenied() = send(ShowBluetoothEnablingDenied)

    override fun locationEnablingDenied() = send(ShowLocationEnablingDenied)

    override fun bleStateBluetoothNotAvailable() = send(ShowBluetoothNotAvailableError)

    override fun bleStateLocationPermissionNotGranted() {
        send(if (locationPermissionRequested) ShowLocationPermissionDenied else ShowLocationPermissionRequest)
        // Set after the send, even when the send was only queued while stopped. The first missing
        // permission brings the request; every later one brings the denied message.
        locationPermissionRequested = true
    }

    override fun bleStateBluetoothIsNotEnabled() = send(ShowBluetoothEnableRequest)

    override fun bleStateLocationServicesNotEnabled() = send(ShowLocationEnableRequest)

    override fun bleStateIsReady() = send(ShowKeyFragment)

    override fun bleStateClientError(error: Throwable) = send(ShowBleStateClientError)
}
