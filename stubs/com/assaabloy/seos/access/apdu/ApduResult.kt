// Stand-in for the Seos SDK's ApduResult (com.assaabloy, no registry serves it): an ISO 7816-4 response APDU,
// its data followed by the two status bytes SW1 SW2. Written from its callers in apdu.describe.
package com.assaabloy.seos.access.apdu

class ApduResult(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    init {
        require(bytes.size >= 2) { "response without status word: ${bytes.size} bytes" }
    }

    fun hasData() = bytes.size > 2

    fun data(): ByteArray = bytes.copyOf(bytes.size - 2)

    fun status() = StatusWord((bytes[bytes.size - 2].toInt() and 0xFF) shl 8 or (bytes[bytes.size - 1].toInt() and 0xFF))

    fun toBytes(): ByteArray = bytes.copyOf()
}
