package com.tornelia.icedroidplus.core.global.utility

/**
 * True for null, blank text and the text "null" (what a JSON null turns into when read as text).
 */
fun String?.isBlankOrEqualsNull(): Boolean = isNullOrBlank() || this == "null"

/** The same check called as a plain function (IdleAdvertismentFragment). */
@JvmName("isBlankOrEqualsNullValue")
fun isBlankOrEqualsNull(value: String?): Boolean = value.isBlankOrEqualsNull()
