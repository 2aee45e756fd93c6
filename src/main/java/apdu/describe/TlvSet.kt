package apdu.describe

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosTag

/**
 * The BER-TLV data objects of a command's data, by tag. The tags are those of the dynamic authentication
 * data objects of ISO 7816-4 (table 14).
 */
class TlvSet private constructor(private val objects: Map<SeosTag, ByteArray>) {
    fun contains(tag: SeosTag) = objects.containsKey(tag)

    /**
     * Throws rather than giving null; check [contains] first for an optional tag.
     */
    fun get(tag: SeosTag): ByteArray = objects[tag] ?: throw NoSuchElementException("no tag %X".format(tag.tag()))

    companion object {
        /** Response. */
        val responseTag = SeosTag(0x82)

        /** Challenge. */
        val challengeTag = SeosTag(0x81)

        /** Exponential: the public key of a key agreement. */
        val exponentialTag = SeosTag(0x85)

        fun parse(bytes: ByteArray): TlvSet {
            val stream = SeosInputStream(bytes)
            // Reads until readObject gives null; with associate, a repeated tag keeps its last
            // data.
            return TlvSet(generateSequence { stream.readObject() }.associate { it.seosTag() to it.seosData() })
        }
    }
}
