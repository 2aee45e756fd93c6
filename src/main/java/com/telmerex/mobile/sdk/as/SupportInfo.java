/*
 * Two flags, fixed at construction, saying whether the device registered for BLE and for NFC;
 * initiateRegistration takes one.
 */
package com.telmerex.mobile.sdk.as;

/** The transports the device registered for. */
public class SupportInfo {

    private final boolean bleSupported;
    private final boolean nfcSupported;

    public SupportInfo(boolean bleSupported, boolean nfcSupported) {
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    public boolean isBleSupported() {
        return bleSupported;
    }

    public boolean isNfcSupported() {
        return nfcSupported;
    }
}
