package com.tornelia.icedroidplus.core.mobilekey.persistence

/**
 * The guest a reservation is for.
 */
data class Guest(val firstName: String, val lastName: String, val email: String?)
