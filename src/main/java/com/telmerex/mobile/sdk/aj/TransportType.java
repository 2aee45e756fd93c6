package com.telmerex.mobile.sdk.aj;

/** The transports a reader reaches the device over. */
public enum TransportType {
    BLE,
    HCE
}
