/*
 * Each command is a singleton with no data, so send compares them by identity and a when over them
 * can be exhaustive.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.wrapper

/** What the digital-key wrapper is to show or ask for next. */
sealed class KeyFragmentCommand

/**
 * Sent only on the presenter's first start, before any BLE state is known.
 */
object ShowLoadingAndStartBleStatusListening : KeyFragmentCommand()
object ShowKeyFragment : KeyFragmentCommand()
object ShowBleStateClientError : KeyFragmentCommand()
object ShowBluetoothNotAvailableError : KeyFragmentCommand()
object ShowLocationPermissionRequest : KeyFragmentCommand()
object ShowLocationPermissionDenied : KeyFragmentCommand()
object ShowLocationPermissionPermanentlyDenied : KeyFragmentCommand()
object ShowLocationEnablingError : KeyFragmentCommand()
object ShowBluetoothEnableRequest : KeyFragmentCommand()
object ShowBluetoothEnablingDenied : KeyFragmentCommand()
object ShowLocationEnableRequest : KeyFragmentCommand()
object ShowLocationEnablingDenied : KeyFragmentCommand()
