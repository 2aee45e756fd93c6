package apdu.describe

/** How APDUs travel over a Bluetooth connection. */
interface TransportParams {
    val apduFragmentTimeout: Int
    val eotPayload: ByteArray
    val apduTimeout: Int

    /**
     * Whether MTU negotiation is requested on the Bluetooth connection.
     */
    fun shouldNegotiateMtu(): Boolean

    fun transportFlags(): Int

    fun physicalFlags(): Int

    fun autoConnect(): Boolean

    fun phy(): Int

    fun scanFilter(): Int
}
