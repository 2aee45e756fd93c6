package com.telmerex.mobile.sdk.r;

import com.telmerex.mobile.sdk.as.SdkFailure;

/** A failure inside the SDK's core, carrying the failure the manager reports. */
public class StorageException extends Exception {

    /**
     * The failure the manager reports; the exception message is kept separately by Throwable.
     */
    private final SdkFailure failure;

    public StorageException(SdkFailure failure, String message) {
        super(message);
        this.failure = failure;
    }

    /** Builds the exception and its failure from one code and message. */
    static StorageException of(ErrorCode code, String message) {
        // The same message goes into both the failure and the exception text.
        return new StorageException(ErrorFactory.create(code, message), message);
    }

    public SdkFailure getFailure() {
        return failure;
    }
}
