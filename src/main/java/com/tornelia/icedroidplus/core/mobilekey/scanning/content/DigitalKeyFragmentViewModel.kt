/*
 * The unlock screen observes getCurrentView and forwards its lifecycle calls and its answer to the
 * timeout screen here.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

import androidx.lifecycle.LiveData

/** The unlock screen's state: scanning for the key's lock, its countdown and its outcome. */
interface DigitalKeyFragmentViewModel {
    fun getCurrentView(): LiveData<DigitalKeyFragmentModel>

    fun resume()
    fun pause()
    fun unsubscribe()

    /** The answer to the scanning-timeout screen: scan again, or leave. */
    fun onScanningRetryResult(retry: Boolean)
}
