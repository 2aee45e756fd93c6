package com.telmerex.mobile.sdk.r;

import com.telmerex.mobile.sdk.as.SdkFailure;

/** Builds failures; without a description the code's name describes it. */
public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static SdkFailure create(ErrorCode code) {
        // Renaming a constant changes this default text, e.g. "WRONG_PARAMETER" for value 2.
        return create(code, code.name());
    }

    public static SdkFailure create(ErrorCode code, String description) {
        return new SdkFailure(code, description);
    }
}
