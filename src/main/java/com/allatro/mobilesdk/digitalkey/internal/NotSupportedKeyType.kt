package com.allatro.mobilesdk.digitalkey.internal

/**
 * No key creator for the reservation's lock type was given to the SDK.
 */
class NotSupportedKeyType(val lockType: AllatroLockType) : Exception("Key type '$lockType' is not supported")
