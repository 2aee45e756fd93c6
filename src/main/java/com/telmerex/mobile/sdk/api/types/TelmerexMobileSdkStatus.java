package com.telmerex.mobile.sdk.api.types;

/**
 * The outcome of an SDK operation, thrown with an exception or passed to the listeners. A success
 * carries neither error nor reason.
 */
public class TelmerexMobileSdkStatus {

    private final TelmerexMobileSdkError error;
    private final TelmerexMobileSdkErrorReason reason;

    public TelmerexMobileSdkStatus(TelmerexMobileSdkError error, TelmerexMobileSdkErrorReason reason) {
        this.error = error;
        this.reason = reason;
    }

    /**
     * Only the error decides success; a status with a reason but no error still counts as success.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public TelmerexMobileSdkError getError() {
        return error;
    }

    public TelmerexMobileSdkErrorReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        // A status with an error must carry a reason, since toString reads the reason's code and
        // description.
        return isSuccess() ? "success" : error + ": " + reason.getErrorCode() + " " + reason.getErrorDescription();
    }
}
