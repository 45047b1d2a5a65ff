/*
 * The subject named by a push's content_type value, matched to these names exactly.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

/**
 * What a content push is about: a reservation, or a new guest message.
 */
enum class PushContentType {
    RESERVATION,
    MESSAGE
}
