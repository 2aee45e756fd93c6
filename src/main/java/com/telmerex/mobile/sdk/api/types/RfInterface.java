package com.telmerex.mobile.sdk.api.types;

/** The RF interfaces over which a reader reaches the device. */
public enum RfInterface {
    BLE,
    /**
     * NFC through Android host card emulation.
     */
    NFC_HCE
}
