// Stand-in for the Seos SDK's SeosTag (com.assaabloy, no registry serves it): a BER-TLV tag (ISO 7816-4, 5.2),
// its bytes read as one big-endian number (0x06, 0xA0, 0x5F2D...). Written from its callers in apdu.describe.
package com.assaabloy.seos.access.domain

data class SeosTag(private val value: Int) {
    fun tag() = value

    /** The tag's bytes, as many as its number needs. */
    fun encode(): ByteArray {
        var n = value
        var out = byteArrayOf((n and 0xFF).toByte())
        while (n > 0xFF) {
            n = n ushr 8
            out = byteArrayOf((n and 0xFF).toByte()) + out
        }
        return out
    }
}
