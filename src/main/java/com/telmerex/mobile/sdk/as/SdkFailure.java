package com.telmerex.mobile.sdk.as;

import com.telmerex.mobile.sdk.r.ErrorCode;

/** Why an SDK operation failed: an error code and a description. */
public class SdkFailure {

    /**
     * The code is the core's ErrorCode, which StatusMapper turns into the public error code.
     */
    private final ErrorCode code;
    private final String description;

    public SdkFailure(ErrorCode code, String description) {
        this.code = code;
        this.description = description;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
