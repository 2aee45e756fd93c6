// Stand-in for the Seos SDK's ApduCommand (com.assaabloy, no registry serves it): an ISO 7816-4 command APDU,
// parsed from and written to its short or extended form. Written from its callers in apdu.describe.
package com.assaabloy.seos.access.apdu

import com.assaabloy.mobilekeys.common.tools.HexUtils

class ApduCommand(
    private val cla: Byte,
    private val ins: Byte,
    private val p1: Byte,
    private val p2: Byte,
    val data: ByteArray = ByteArray(0),
    val le: Int? = null
) {
    /** CLA, INS, P1, P2. */
    val header: ByteArray
        get() = byteArrayOf(cla, ins, p1, p2)

    /** CLA bits b4-b3 (ISO 7816-4, 5.4.1): secure messaging. */
    fun usesSecureMessaging() = cla.toInt() and SECURE_MESSAGING != 0

    /** CLA bit b5: command chaining, more commands of the chain follow. */
    fun isChained() = cla.toInt() and CHAINING != 0

    /** This command's header, with the secure-messaging and chaining bits given, and no data. */
    fun copyWithoutData(secureMessaging: Boolean, chained: Boolean): ApduCommand {
        var c = cla.toInt() and (SECURE_MESSAGING or CHAINING).inv()
        if (secureMessaging) c = c or SECURE_MESSAGING
        if (chained) c = c or CHAINING
        return ApduCommand(c.toByte(), ins, p1, p2, ByteArray(0), le)
    }

    fun toBytes(): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        out.write(header)
        val extended = data.size > 255 || (le ?: 0) > 256
        if (data.isNotEmpty()) {
            if (extended) out.write(byteArrayOf(0, (data.size shr 8).toByte(), data.size.toByte())) else out.write(data.size)
            out.write(data)
        }
        le?.let {
            if (extended) {
                if (data.isEmpty()) out.write(0)
                out.write(byteArrayOf((it shr 8).toByte(), it.toByte()))
            } else {
                out.write(it and 0xFF)
            }
        }
        return out.toByteArray()
    }

    fun toHexString(): String = HexUtils.toHex(toBytes())

    companion object {
        private const val SECURE_MESSAGING = 0x0C
        private const val CHAINING = 0x10

        /** Reads the four cases of ISO 7816-4 (5.1), short and extended length. */
        @JvmStatic
        fun parse(bytes: ByteArray): ApduCommand {
            require(bytes.size >= 4) { "APDU shorter than its header: ${bytes.size} bytes" }
            fun u(i: Int) = bytes[i].toInt() and 0xFF
            fun make(data: ByteArray, le: Int?) = ApduCommand(bytes[0], bytes[1], bytes[2], bytes[3], data, le)
            val n = bytes.size
            if (n == 4) return make(ByteArray(0), null)
            if (n == 5) return make(ByteArray(0), if (u(4) == 0) 256 else u(4))
            if (u(4) != 0) {
                val lc = u(4)
                val data = bytes.copyOfRange(5, minOf(n, 5 + lc))
                return when (n) {
                    5 + lc -> make(data, null)
                    6 + lc -> make(data, if (u(n - 1) == 0) 256 else u(n - 1))
                    else -> throw IllegalArgumentException("Lc $lc does not fit an APDU of $n bytes")
                }
            }
            require(n >= 7) { "extended length cut short: $n bytes" }
            val first = u(5) shl 8 or u(6)
            if (n == 7) return make(ByteArray(0), if (first == 0) 65536 else first)
            val data = bytes.copyOfRange(7, minOf(n, 7 + first))
            return when (n) {
                7 + first -> make(data, null)
                9 + first -> make(data, (u(n - 2) shl 8 or u(n - 1)).let { if (it == 0) 65536 else it })
                else -> throw IllegalArgumentException("extended Lc $first does not fit an APDU of $n bytes")
            }
        }
    }
}
