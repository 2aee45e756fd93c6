/*
 * Declares the read-only scan, connection and signal-strength settings used to find and join lock
 * readers. Implementations supply every value; nothing here checks the values or ties one to
 * another.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.ble.OpeningType

/** How lock readers are found and connected over Bluetooth. */
interface ConnectionParams {
    /**
     * The elements are nullable, so code that reads this list must handle null entries.
     */
    val lockServiceCodes: List<Int?>
    val isLegacyScan: Boolean
    val isSecure: Boolean
    val isAutoRetry: Boolean
    val isPrivacyMode: Boolean
    val isRelayEnabled: Boolean
    val scanPeriodMs: Long
    val maxRetries: Int
    val scanMode: Int
    val description: String
    val customName: String?
    val altName: String?
    val deviceName: String
    val uuidPrefix: String
    val alias: String?
    val disconnectionTimeout: Int
    val connectionTimeout: Int
    val advertisingInterval: Int
    val connectionPriority: Int
    val rssiFloor: Int
    val rssiLimit: Int
    val rssiMinimum: Int
    val rssiThreshold: Int
    val openingTypes: Set<OpeningType>
}
