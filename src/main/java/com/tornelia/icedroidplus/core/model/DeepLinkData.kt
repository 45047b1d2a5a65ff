package com.tornelia.icedroidplus.core.model

/**
 * The key server's answer to a deep-link sign-in: an OAuth code and the reservation the invite
 * is for (names as in the JSON).
 */
data class DeepLinkData(val code: String, val reservation_id: String)
