/*
 * Supplies a fixed BLE connection profile in which every property and flag returns a constant,
 * except lockServiceCodes, which is the list given to the constructor. createConnection reads the
 * four RSSI getters and the opening types, packs them into a ConnectionConfig, and wraps that in a
 * new ReaderConnection. The getters recompute on every read, so each read of description,
 * deviceName or uuidPrefix runs StringDecoder again.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

class BleConnectionParams(lockServiceCodes: List<Int?>) : ConnectionParams,
    TransportParams {
    /**
     * Builds a new ReaderConnection on each call from this object's own getters, so a subclass or
     * edit that changes a getter changes what this returns.
     */
    fun createConnection(): ReaderConnection {
        // The RSSI values go in the order threshold, floor, limit, minimum, so with the getters
        // below the config receives -39, -65, -65, -75.
        val config = ConnectionConfig(
            1,
            this.rssiThreshold,
            this.rssiFloor,
            this.rssiLimit,
            this.rssiMinimum,
            false,
            false,
            false,
            null,
            null,
            openingTypes
        )
        // UUID.randomUUID gives each call a fresh random identifier, so connections from separate
        // calls do not share one.
        return ReaderConnection(
            UUID.randomUUID(),
            config,
            "",
            0
        )
    }

    /**
     * The constructor list is kept by reference, so null entries stay and later changes to a
     * mutable caller list show through here.
     */
    override val lockServiceCodes: List<Int?> = lockServiceCodes

    override val isLegacyScan: Boolean
        get() = true

    override val isSecure: Boolean
        get() = false

    override val isAutoRetry: Boolean
        get() = true

    override val isPrivacyMode: Boolean
        get() = false

    override val isRelayEnabled: Boolean
        get() = false

    override val scanPeriodMs: Long
        get() = 1000

    override val maxRetries: Int
        get() = 2

    override val scanMode: Int
        get() = 0

    override val description: String
        get() = StringDecoder.decode("", 'p', '\u0004')

    override val customName: String?
        get() = null

    override val altName: String?
        get() = null

    override val deviceName: String
        get() = StringDecoder.decodeShifted("", '\u00f5', '\u0097', '\u0003')

    override val uuidPrefix: String
        get() = StringDecoder.decodeShifted("", '\u009e', '\u00fe', '\u0003')

    override val alias: String?
        get() = null

    override val disconnectionTimeout: Int
        get() = 5000

    override val connectionTimeout: Int
        get() = 2000

    override val advertisingInterval: Int
        get() = 302

    override val connectionPriority: Int
        get() = 0

    override val apduFragmentTimeout: Int
        get() = 100

    /**
     * rssiFloor and rssiLimit both return -65, and rssiMinimum at -75 sits below both;
     * createConnection forwards all four unchanged.
     */
    override val rssiFloor: Int
        get() = -65

    override val rssiLimit: Int
        get() = -65

    override val rssiMinimum: Int
        get() = -75

    override val rssiThreshold: Int
        get() = -39

    override val eotPayload: ByteArray
        get() = byteArrayOf()

    override val apduTimeout: Int
        get() = 500

    override fun shouldNegotiateMtu(): Boolean {
        return true
    }

    override fun transportFlags(): Int {
        return 0
    }

    override fun physicalFlags(): Int {
        return 0
    }

    override fun autoConnect(): Boolean {
        return false
    }

    override fun phy(): Int {
        return 2
    }

    override fun scanFilter(): Int {
        return 0
    }

    /**
     * setOf builds a new one-element set on each read, holding only PROXIMITY.
     */
    override val openingTypes: Set<OpeningType>
        get() = setOf(OpeningType.PROXIMITY)
}
