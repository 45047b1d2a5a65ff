package com.tornelia.icedroidplus.core.global.utility

/**
 * A setting value as the app keeps it. The settings documents may carry values that are hidden
 * from a reader; they are handed on exactly as stored (no decoding is done here).
 */
fun decodeSettingsString(value: String): String = value
