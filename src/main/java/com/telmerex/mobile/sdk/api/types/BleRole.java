package com.telmerex.mobile.sdk.api.types;

/** The role the device plays on BLE: readers in range connect to it. */
public enum BleRole {
    /**
     * The only role: the device advertises and readers connect to it.
     */
    PERIPHERAL
}
