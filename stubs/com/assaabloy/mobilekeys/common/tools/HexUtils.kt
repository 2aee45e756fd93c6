// Stand-in for the mobile-keys SDK's HexUtils (com.assaabloy, no registry serves it). Written from its callers.
package com.assaabloy.mobilekeys.common.tools

object HexUtils {
    /** Upper-case hex digits, two a byte. */
    @JvmStatic
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { String.format("%02X", it) }
}
