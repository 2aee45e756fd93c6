package com.dortanex.zdk;

/**
 * The SDK's error types. Codes 5xx are the unlock and keystore codes that the key handlers report.
 */
public enum ZDKErrorType implements ErrorType {
    UKNOWN_ERROR("100", "Unknown error"),
    CONNECTION_ERROR("101", "Could not reach the server"),
    INVALID_PHONE_NUMBER("102", "Invalid phone number"),
    INVALID_RESPONSE_CODE("103", "Invalid response code"),
    INVALID_SIGNATURE("104", "Invalid signature"),
    PAYMENT_VERIFICATION_ERROR("105", "Payment verification failed"),
    RESERVATION_NOT_FOUND("107", "Reservation not found"),
    TIME_OUT_ERROR("504", "Timed out"),
    UNLOCK_ERROR("505", "Unlock failed"),
    SERVICE_BUSY("508", "Already ongoing"),
    KEYSTORE_SETUP_ERROR("509", "Keystore setup failed"),
    KEYSTORE_SYNC_ERROR("510", "Key synchronization failed"),
    KEYSTORE_SYNC_INCOMPLETE("511", "Key synchronization incomplete"),
    UNLOCK_REJECTED("518", "The lock rejected the key");

    private final String code;
    private final String message;

    ZDKErrorType(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * An error with this message under the identifier: the name of a constant (which gives its code),
     * or any other identifier such as a server or HTTP code, which then is name and code alike.
     */
    public static ErrorType registerError(final String identifier, final String message) {
        String code = identifier;
        for (ZDKErrorType type : values()) {
            if (type.name().equals(identifier)) {
                code = type.code;
            }
        }
        final String errorCode = code;
        return new ErrorType() {
            @Override
            public String getCode() {
                return errorCode;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String name() {
                return identifier;
            }

            @Override
            public String toString() {
                return identifier + " (" + errorCode + "): " + message;
            }
        };
    }
}
