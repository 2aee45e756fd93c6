package apdu.describe

/** Hidden-string calls, not decoded: see [StringDecoder]. */
object yysyyy {
    @JvmStatic
    fun b0064d0064ddd0064(payload: String, a: Char, b: Char, c: Char): String = StringDecoder.NOT_DECODED

    @JvmStatic
    fun bd00640064ddd0064(payload: String, a: Char, b: Char): String = StringDecoder.NOT_DECODED
}
