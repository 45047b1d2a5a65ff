/*
 * Models whether this device is registered yet, and turns key creation info into a key by copying
 * both ids.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.models

/**
 * This device's registration with the backend: an [AllatroAppInstall], or [AbsentAppInstall] before it is made.
 */
sealed class SdkInternalAppInstall

object AbsentAppInstall : SdkInternalAppInstall()

fun AllatroKeyCreationInfo.toAllatroKey(): AllatroKey = AllatroKey(keyId, reservationId)
