/*
 * Immutable value holding a user's id, names and email, all non-null.
 */
package com.allatro.mobilesdk.digitalkey.api

data class AllatroUser(
    val userId: String,
    val firstName: String,
    val lastName: String,
    val email: String
)
