package com.telmerex.mobile.sdk.api.types;

/** The transmit power of the device's BLE advertisement. */
public enum BleOutputPower {
    /**
     * Ordered from the weakest to the strongest power.
     */
    LOW,
    MEDIUM,
    HIGH
}
