/*
 * Models a key-server push as a Parcelable. parseData turns an FCM data map into one of four
 * kinds: key change, content, app install or unknown. The kind depends on which type keys are
 * present and whether their values are valid.
 */
package com.tornelia.icedroidplus.core.mobilekey.fcm

import android.os.Bundle
import android.os.Parcelable

/**
 * A push message of the key server, as the FCM data message carries it.
 */
interface PushMessageData : Parcelable {

    companion object {
        // FCM data keys: action_type (+ affiliate_id, reservation_id, key_id) for key changes; content_type
        // (+ message, affiliate_id, reservation_id, sound, content_id) for content; app_install_id for app installs
        /**
         * A payload with an action type that is not a [PushActionType] (or a content type that is not a
         * [PushContentType]), or with neither nor an app install id, is a [PushMessageUnknown].
         */
        @JvmStatic
        fun parseData(data: Map<String, String>): PushMessageData {
            // Matching is by exact, case-sensitive enum name: "KEY_EXPIRED" gives KEY_EXPIRED,
            // while "key_expired" gives null.
            val actionType = data["action_type"]?.let { name -> PushActionType.values().find { it.name == name } }
            val contentType = data["content_type"]?.let { name -> PushContentType.values().find { it.name == name } }
            // A valid action type wins when a valid content type is present too.
            return when {
                actionType != null -> PushMessageKey(data["affiliate_id"], data["reservation_id"], data["key_id"], actionType)
                contentType != null -> PushMessageContent(data["message"], data["affiliate_id"], data["reservation_id"],
                        data["sound"], data["content_id"], contentType)
                // An action_type or content_type key with an unmatched value rules out this
                // branch, so {action_type=FOO, app_install_id=x} becomes a PushMessageUnknown.
                data.containsKey("app_install_id") && !data.containsKey("action_type") && !data.containsKey("content_type") ->
                    PushMessageAppInstall(data["app_install_id"])
                else -> PushMessageUnknown(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })
            }
        }
    }
}
