/*
 * Builds a public status from a core failure or from an exception, always with the error the
 * caller chose. The exception overload picks the reason by exception type, and a storage exception
 * goes through the failure overload.
 */
package com.telmerex.mobile.sdk.bf;

import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkErrorReason;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.as.SdkFailure;
import com.telmerex.mobile.sdk.r.ErrorCode;
import com.telmerex.mobile.sdk.r.StorageException;

/** Turns the core's failures into the public status. */
public final class StatusMapper {

    private StatusMapper() {
    }

    /**
     * Copies the failure's code as its int value and its description unchanged.
     */
    public static TelmerexMobileSdkStatus toStatus(TelmerexMobileSdkError error, SdkFailure failure) {
        return new TelmerexMobileSdkStatus(error,
                new TelmerexMobileSdkErrorReason(failure.getCode().getValue(), failure.getDescription()));
    }

    /** A core or manager exception keeps its reason; any other exception is a general error with its message. */
    public static TelmerexMobileSdkStatus toStatus(TelmerexMobileSdkError error, Exception exception) {
        if (exception instanceof StorageException) {
            return toStatus(error, ((StorageException) exception).getFailure());
        }
        if (exception instanceof TelmerexMobileSdkException) {
            // Keeps the thrown status's reason but replaces its error with the one given here.
            return new TelmerexMobileSdkStatus(error, ((TelmerexMobileSdkException) exception).getStatus().getReason());
        }
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return new TelmerexMobileSdkStatus(error,
                new TelmerexMobileSdkErrorReason(ErrorCode.GENERAL_ERROR.getValue(), String.valueOf(exception.getMessage())));
    }
}
