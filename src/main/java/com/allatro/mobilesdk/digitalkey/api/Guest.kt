package com.allatro.mobilesdk.digitalkey.api

/**
 * Name and e-mail of a guest; any of the fields may be null.
 */
data class Guest(
    val firstName: String?,
    val lastName: String?,
    val middleName: String?,
    val email: String?
)
