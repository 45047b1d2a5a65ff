/*
 * Puts the three sign-in values under the key server's snake_case field names; toBuilder returns
 * the filled JSONBuilder, which the caller turns into the request body.
 */
package com.tornelia.icedroidplus.core.model

import com.tornelia.icedroidplus.core.global.utility.JSONBuilder

/**
 * The body of the key server's deep-link sign-in: the invite from the guest's link and the app's
 * OAuth client.
 */
data class AuthDeeplinkRequest(val inviteCode: String, val token: String, val clientId: String) {
    fun toBuilder() = JSONBuilder().apply {
        addField("invite_code", inviteCode)
        addField("token", token)
        addField("client_id", clientId)
    }
}
