package com.telmerex.mobile.sdk.api.types;

/** Why an operation failed: the SDK's error code and a description. */
public class TelmerexMobileSdkErrorReason {

    /**
     * Holds a core ErrorCode value, as StatusMapper passes it, not a TelmerexMobileSdkError value.
     */
    private final int errorCode;
    private final String errorDescription;

    public TelmerexMobileSdkErrorReason(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
