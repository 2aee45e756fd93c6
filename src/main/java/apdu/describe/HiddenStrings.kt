/*
 * Kotlin entry points for two of StringDecoder's call shapes. Both ignore their arguments and
 * return StringDecoder.NOT_DECODED.
 */
package apdu.describe

/** Hidden-string calls, not decoded: see [StringDecoder]. */
object HiddenStrings {
    @JvmStatic
    fun decodeWithTable(payload: String, a: Char, b: Char, c: Char): String = StringDecoder.NOT_DECODED

    @JvmStatic
    fun decodeWithChars(payload: String, a: Char, b: Char): String = StringDecoder.NOT_DECODED
}
