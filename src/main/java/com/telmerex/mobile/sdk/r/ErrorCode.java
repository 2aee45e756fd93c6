package com.telmerex.mobile.sdk.r;

/** The SDK's error codes; the value is what a status reason reports. */
public enum ErrorCode {
    GENERAL_ERROR(1),
    WRONG_PARAMETER(2),
    NOT_STARTED(3),
    SDK_NOT_REGISTERED(4),
    FILE_INVALID(5);

    /**
     * The reported value is this field, fixed per constant, not the ordinal, so reordering
     * constants keeps it.
     */
    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
