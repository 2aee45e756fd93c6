package com.telmerex.mobile.sdk.api.exception;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/** Thrown by the synchronous SDK calls; the status tells which operation failed and why. */
public class TelmerexMobileSdkException extends Exception {

    /**
     * Final, so the status is fixed from construction on.
     */
    private final TelmerexMobileSdkStatus status;

    public TelmerexMobileSdkException(TelmerexMobileSdkStatus status) {
        // The message is the status text, for example "success" or the error followed by the code
        // and the description.
        super(status.toString());
        this.status = status;
    }

    public TelmerexMobileSdkStatus getStatus() {
        return status;
    }
}
