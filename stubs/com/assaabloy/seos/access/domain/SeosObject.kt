// Stand-in for the Seos SDK's SeosObject (com.assaabloy, no registry serves it): one BER-TLV data object,
// tag and value. Written from its callers in apdu.describe.
package com.assaabloy.seos.access.domain

open class SeosObject(private val tag: SeosTag, private val data: ByteArray) {
    fun seosTag() = tag

    fun seosData(): ByteArray = data.copyOf()

    /** Tag, length (short form, or long form 81 XX / 82 XX XX) and value. */
    fun tlvEncode(): ByteArray {
        val n = data.size
        val length = when {
            n < 0x80 -> byteArrayOf(n.toByte())
            n <= 0xFF -> byteArrayOf(0x81.toByte(), n.toByte())
            else -> byteArrayOf(0x82.toByte(), (n shr 8).toByte(), n.toByte())
        }
        return tag.encode() + length + data
    }
}
