package com.dortanex.sdk;

/**
 * Unchecked SDK failure: an error code (e.g. the HTTP status) with the server's message, or a wrapped cause.
 */
public class DortanexException extends RuntimeException {
    private final String errorCode;

    public DortanexException(Throwable cause) {
        super(cause);
        // A wrapped cause carries no error code, so getErrorCode returns null.
        this.errorCode = null;
    }

    public DortanexException(String errorCode, String message) {
        this(errorCode, message, null);
    }

    public DortanexException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getDisplayMessage() {
        // Same as getMessage. For a wrapped cause that is the cause's toString().
        return getMessage();
    }
}
