package apdu.describe

/** A hidden-string call, not decoded: see [StringDecoder]. */
object StringTransformer {
    /**
     * Gives the empty string whatever the arguments, like [StringDecoder].
     */
    @JvmStatic
    fun transformWithTable(payload: String, a: Char, b: Char, c: Char): String = StringDecoder.NOT_DECODED
}
