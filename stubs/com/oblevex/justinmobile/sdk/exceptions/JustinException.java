package com.oblevex.justinmobile.sdk.exceptions;

/**
 * Stand-in for the JustIN mobile SDK's error (outside code): an error code of the SDK, 4xx for the
 * BLE opening (410 a timeout), 5xx for the SDK itself.
 */
public class JustinException extends Exception {

    private final int errorCode;

    public JustinException(int errorCode) {
        super("JustIN error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
