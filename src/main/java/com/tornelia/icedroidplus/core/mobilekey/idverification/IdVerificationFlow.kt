package com.tornelia.icedroidplus.core.mobilekey.idverification

/**
 * What the ID-verification screens need from the screen that hosts them.
 */
interface IdVerificationFlow {
    /** The reservation whose guest is being verified. */
    val reservationId: String

    /** True when the Acuant SDK does the captures and the document checks; else the built-in camera does. */
    val shouldUseAcuant: Boolean

    /** Shows or hides the progress overlay, with an optional text under it. */
    fun showProgress(visibility: Boolean, text: String? = null)
}
