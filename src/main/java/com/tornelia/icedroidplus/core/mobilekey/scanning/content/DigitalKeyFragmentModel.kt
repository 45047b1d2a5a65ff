/*
 * Every screen state the unlock view model emits is one of these subclasses, so a when over them
 * can be exhaustive. The singletons carry no data, and the classes carry only what their screen
 * draws.
 */
package com.tornelia.icedroidplus.core.mobilekey.scanning.content

/** What the unlock screen shows. */
sealed class DigitalKeyFragmentModel

/** Scanning for the lock (the key still loading while [isKeyLoading]). */
class UnlockingModel(
    val assaAbloyLogoVisible: Boolean,
    val roomNumber: String,
    val isCommonArea: Boolean,
    val isKeyLoading: Boolean
) : DigitalKeyFragmentModel()

/** The lock was found but did not open (or the key could not be used). */
class UnlockErrorModel(val assaAbloyLogoVisible: Boolean) : DigitalKeyFragmentModel()

/**
 * The lock opened. The view model follows it with StopScanning a few seconds later.
 */
object UnlockSuccessModel : DigitalKeyFragmentModel()

/** The seconds left before scanning pauses. */
class UnlockTimerStatus(val secondsRemaining: Int) : DigitalKeyFragmentModel()

/** No lock opened in time: scanning has paused until the guest asks again. */
object ScanningTimeoutDialog : DigitalKeyFragmentModel()

/** The key was revoked or has expired. */
object KeyExpiredDialog : DigitalKeyFragmentModel()

/** The screen is done. */
object StopScanning : DigitalKeyFragmentModel()
