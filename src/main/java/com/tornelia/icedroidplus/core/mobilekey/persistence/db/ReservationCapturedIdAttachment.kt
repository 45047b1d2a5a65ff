package com.tornelia.icedroidplus.core.mobilekey.persistence.db

import android.net.Uri

/**
 * A captured ID picture (document or selfie) kept for a reservation's check-in.
 */
data class ReservationCapturedIdAttachment(val location: Uri, val mediaType: String)
