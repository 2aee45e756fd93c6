/*
 * Builds the log text for an error type.
 */
package com.dortanex.sdk.internal;

import com.dortanex.zdk.ErrorType;

/**
 * Texts for log lines.
 */
public class LogConstants {
    /**
     * A type named X with code 7 and message m gives "ERROR_X (7: m)".
     */
    public static String errorTypeString(ErrorType errorType) {
        return errorType == null ? "ERROR_NONE"
                : "ERROR_" + errorType.name() + " (" + errorType.getCode() + ": " + errorType.getMessage() + ")";
    }
}
