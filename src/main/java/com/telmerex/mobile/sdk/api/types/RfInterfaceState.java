package com.telmerex.mobile.sdk.api.types;

/** The state an RF interface changed to, reported by sdkRfInterfaceChangeEvent. */
public enum RfInterfaceState {
    /**
     * Reported through sdkRfInterfaceChangeEvent.
     */
    ACTIVATED,
    DEACTIVATED
}
