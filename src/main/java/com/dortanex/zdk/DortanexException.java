package com.dortanex.zdk;

/**
 * Thrown by the SDK's public entry points, e.g. when the SDK is used before ZDK.setup has completed.
 */
public class DortanexException extends Exception {
    /**
     * Holds a message only; no cause is kept.
     */
    public DortanexException(String message) {
        super(message);
    }
}
