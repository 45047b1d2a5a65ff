/*
 * Holds one character code parsed from an HTML numeric entity. It exposes the code as a decimal
 * entity string and as a Char, and parcels it as a single Int.
 */
package com.allatro.mobilesdk.digitalkey.internal.api.clients

import android.os.Parcel
import android.os.Parcelable
import java.util.regex.Pattern

data class SymbolCode (
    val characterCode: Int
) : Parcelable {

    /**
     * Accepts "&#65;" or "&#x41;"; anything else gives WRONG_CHARACTER_CODE.
     */
    constructor(characterCode: String?) : this(
        parseCharacterCode(
            characterCode
        )
    )

    /**
     * Always rendered in decimal, so "&#x41;" comes out as "&#65;".
     */
    val html = "&#$characterCode;"

    /**
     * Null only for WRONG_CHARACTER_CODE. Otherwise Int.toChar keeps the low 16 bits, so 65 gives
     * 'A'.
     */
    val fontChar: Char?
        get() = if (characterCode == WRONG_CHARACTER_CODE) {
            null
        } else {
            characterCode.toChar()
        }

    /**
     * Writes only the code. createFromParcel reads the same single Int back, so both sides must
     * change together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(characterCode)
    }

    override fun describeContents() = 0

    override fun toString(): String = html

    companion object {

        const val WRONG_CHARACTER_CODE = -1

        /**
         * Accepts two or more hex digits, so "&#x7f;" and "&#x100;" both match.
         */
        private val CHARACTER_CODE_HEXADECIMAL_STRING = Pattern.compile("&#x([a-fA-F0-9]{2,});")
        private val CHARACTER_CODE_DECIMAL_STRING = Pattern.compile("&#([0-9]+);")

        @JvmField
        val CREATOR: Parcelable.Creator<SymbolCode> = object: Parcelable.Creator<SymbolCode> {
            override fun createFromParcel(source: Parcel) = SymbolCode(
                source.readInt()
            )

            override fun newArray(size: Int): Array<SymbolCode?> = arrayOfNulls(size)
        }

        private fun parseCharacterCode(characterCodeInHtml: String?): Int {
            characterCodeInHtml?.let {
                // Strings of three characters or fewer, such as "&#;", can't hold a full entity.
                // "&#5;", with four characters, passes on to the patterns.
                if (it.isEmpty() || it.length <= 3) {
                    return WRONG_CHARACTER_CODE
                }

                val matcher = CHARACTER_CODE_HEXADECIMAL_STRING.matcher(it)
                if (matcher.matches())
                    // Hex digits are read in base 16, so "&#x41;" gives 65. A value too large for
                    // Int makes toInt throw NumberFormatException rather than return
                    // WRONG_CHARACTER_CODE.
                    return requireNotNull(matcher.group(1)).toInt(16)

                val matcherDecimal = CHARACTER_CODE_DECIMAL_STRING.matcher(it)
                if (matcherDecimal.matches())
                    return requireNotNull(matcherDecimal.group(1)).toInt()
            }

            // Reached for null input and for strings that match neither pattern.
            return WRONG_CHARACTER_CODE
        }
    }
}
