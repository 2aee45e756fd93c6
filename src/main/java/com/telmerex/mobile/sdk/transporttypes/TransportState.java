package com.telmerex.mobile.sdk.transporttypes;

/** What is known of a transport on this device. */
public enum TransportState {
    /**
     * Nothing is known of the transport yet.
     */
    UNKNOWN,
    NOT_HW_ENABLED,
    HW_ENABLED,
    NOT_SUPPORTED,
    ACTIVATED,
    DEACTIVATED
}
