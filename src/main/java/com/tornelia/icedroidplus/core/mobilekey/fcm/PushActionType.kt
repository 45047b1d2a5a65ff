/*
 * The key change named by a push's action_type value, matched to these names exactly.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

/**
 * What happened to a reservation's key.
 */
enum class PushActionType {
    KEY_ACTIVATED,
    KEY_EXPIRED,
    KEY_REVOKED
}
