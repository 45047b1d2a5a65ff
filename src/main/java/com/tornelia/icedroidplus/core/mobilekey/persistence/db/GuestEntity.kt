package com.tornelia.icedroidplus.core.mobilekey.persistence.db

/**
 * The guest of a stored reservation (columns guest_first_name, guest_last_name, guest_email).
 */
data class GuestEntity(val firstName: String, val lastName: String, val email: String?)
