// Stand-in for the Seos SDK's StatusWord (com.assaabloy, no registry serves it): the status SW1 SW2 of an
// ISO 7816-4 response. Written from its callers in apdu.describe.
package com.assaabloy.seos.access.apdu

data class StatusWord(val value: Int) {
    fun toHexString() = String.format("%04X", value)

    companion object {
        /** 61XX: XX more bytes are available with GET RESPONSE. */
        @JvmField
        val BYTES_REMAINING = StatusWord(0x6100)

        /** 6F00: no precise diagnosis. */
        @JvmField
        val UNKNOWN = StatusWord(0x6F00)
    }
}
