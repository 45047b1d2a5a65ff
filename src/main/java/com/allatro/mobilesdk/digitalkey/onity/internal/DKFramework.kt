/*
 * Adapts TRFramework's lambda callbacks to small delegate interfaces, one per shape of answer, so
 * an opener never touches TRFramework directly. The order of calls is fixed. startScanning reports
 * an error until hasAuthorizedWithServer() is true, so authorize must succeed first. openDevice
 * then works on a TRDevice that the scan handed to onDevices, and stopScanning ends the scan.
 */
package com.allatro.mobilesdk.digitalkey.onity.internal

import com.utc.fs.trframework.TRDevice
import com.utc.fs.trframework.TRError
import com.utc.fs.trframework.TRFramework
import com.utc.fs.trframework.TRSyncType

/**
 * The TRFramework calls an Onity opening makes, with one delegate per kind of answer.
 */
internal class DKFramework(private val framework: TRFramework) {

    interface SyncCompleteDelegate {
        fun onComplete(didPerformSync: Boolean, error: TRError?)
    }

    interface ErrorDelegate {
        fun onComplete(error: TRError?)
    }

    interface VoidDelegate {
        fun onComplete()
    }

    interface DeviceListDelegate {
        fun onComplete(list: List<TRDevice>)
    }

    fun hasAuthorizedWithServer() = framework.hasAuthorizedWithServer()

    /**
     * A null didSync from the framework counts as false, so delegates always receive a plain
     * Boolean.
     */
    fun updateKey(force: Boolean, syncType: TRSyncType, delegate: SyncCompleteDelegate) =
        framework.sync(syncType, force) { didSync, error -> delegate.onComplete(didSync == true, error) }

    fun resetFramework() = framework.resetFramework()

    fun authorize(authCode: String, delegate: ErrorDelegate) = framework.authorize(authCode) { _, error -> delegate.onComplete(error) }

    /**
     * Without an authorization no scan starts and onError gets no framework error.
     */
    fun startScanning(onStarted: VoidDelegate, onFinished: VoidDelegate, onError: ErrorDelegate, onDevices: DeviceListDelegate) {
        // Returns right after reporting, so onStarted, onDevices and onFinished are never called
        // on this path.
        if (!framework.hasAuthorizedWithServer()) return onError.onComplete(null)
        framework.scan { devices, error ->
            when {
                // A scan error reaches only onError; onDevices and onFinished are skipped.
                error != null -> onError.onComplete(error)
                else -> {
                    // An empty list reaches onFinished but never onDevices; for example, zero
                    // devices found gives only the onFinished call.
                    if (devices.isNotEmpty()) onDevices.onComplete(devices)
                    onFinished.onComplete()
                }
            }
        }
        // Called once scan() has returned, whatever the scan callback has or has not reported yet.
        onStarted.onComplete()
    }

    fun stopScanning() = framework.stopScan()

    fun openDevice(device: TRDevice, delegate: ErrorDelegate) = framework.openDevice(device) { _, error -> delegate.onComplete(error) }
}
