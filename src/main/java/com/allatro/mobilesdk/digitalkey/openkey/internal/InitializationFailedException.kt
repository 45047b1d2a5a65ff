/*
 * Marks an OpenKey initialization failure so that unlock results can report a revoked key.
 */
package com.allatro.mobilesdk.digitalkey.openkey.internal

internal class InitializationFailedException(message: String) : IllegalStateException(message)
