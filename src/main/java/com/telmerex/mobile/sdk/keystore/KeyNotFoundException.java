package com.telmerex.mobile.sdk.keystore;

/** No usable key set answers to a key reference. */
public class KeyNotFoundException extends Exception {

    /**
     * Checked, so every lookup by key reference has to handle a miss.
     */
    public KeyNotFoundException(String message) {
        super(message);
    }
}
