// Stand-in for the Seos SDK's SeosInputStream (com.assaabloy, no registry serves it): reads the BER-TLV data
// objects of a byte string one after another. Written from its callers in apdu.describe.
package com.assaabloy.seos.access.domain

import java.io.EOFException
import java.io.IOException

class SeosInputStream(private val bytes: ByteArray) {
    private var pos = 0

    private fun next(): Int {
        if (pos >= bytes.size) throw EOFException("TLV cut short at byte $pos")
        return bytes[pos++].toInt() and 0xFF
    }

    /** The next object (an [Oid] for tag 06), or null at the end of the bytes. */
    @Throws(IOException::class)
    fun readObject(): SeosObject? {
        if (pos >= bytes.size) return null
        var tag = next()
        if (tag and 0x1F == 0x1F) {
            do {
                val b = next()
                tag = tag shl 8 or b
            } while (b and 0x80 != 0)
        }
        val first = next()
        val length = when {
            first < 0x80 -> first
            first == 0x81 -> next()
            first == 0x82 -> next() shl 8 or next()
            else -> throw IOException("unsupported TLV length byte %02X".format(first))
        }
        if (length > bytes.size - pos) throw EOFException("TLV value of $length bytes cut short")
        val value = bytes.copyOfRange(pos, pos + length)
        pos += length
        return if (tag == Oid.TAG.tag()) Oid(value) else SeosObject(SeosTag(tag), value)
    }
}
