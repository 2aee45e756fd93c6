package apdu.describe

import com.assaabloy.mobilekeys.api.ble.OpeningType

/** The settings of one Bluetooth connection to a lock reader. */
data class ConnectionConfig(
    val version: Int,
    val rssiThreshold: Int,
    val rssiFloor: Int,
    val rssiLimit: Int,
    val rssiMinimum: Int,
    val secure: Boolean,
    val privacyMode: Boolean,
    val relayEnabled: Boolean,
    val customName: String?,
    val alias: String?,
    val openingTypes: Set<OpeningType>
)
