/*
 * Adapts an Rx key to callback listeners and holds at most one active scan subscription.
 */
package com.allatro.mobilesdk.digitalkey.internal

import com.allatro.mobilesdk.digitalkey.UnlockResult
import com.allatro.mobilesdk.digitalkey.listeners.Consumer
import com.allatro.mobilesdk.digitalkey.listeners.DigitalKeyWithListeners
import com.allatro.mobilesdk.digitalkey.rx.DigitalKeyWithRx
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

internal class DigitalKeyWithListenersImpl(private val key: DigitalKeyWithRx) : DigitalKeyWithListeners {

    private var scanning: Disposable? = null

    override fun getKeyId(): String = key.getKeyId()

    /**
     * Stopping first makes a restarted scan replace the old subscription rather than leave it
     * running; results and errors are delivered on the main thread.
     */
    override fun startScanning(onUnlockResult: Consumer<UnlockResult>, onError: Consumer<Throwable>) {
        stopScanning()
        scanning = key.startScanning()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onUnlockResult.accept(it) }, { onError.accept(it) })
    }

    /**
     * Disposing and then clearing the field means repeated calls, or a call with no scan running,
     * do nothing.
     */
    override fun stopScanning() {
        scanning?.dispose()
        scanning = null
    }
}
