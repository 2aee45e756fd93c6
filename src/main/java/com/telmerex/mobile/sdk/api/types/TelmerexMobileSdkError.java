/*
 * Gives each failing SDK operation a fixed int from 1 to 8, which getValue returns; the numbers
 * are set explicitly, so reordering constants keeps them.
 */
package com.telmerex.mobile.sdk.api.types;

/** The operation that failed, reported by a {@link TelmerexMobileSdkStatus}. */
public enum TelmerexMobileSdkError {
    GENERAL_ERROR(1),
    ACTIVATE_FILE_FAILED(2),
    DEACTIVATE_FILE_FAILED(3),
    ACTIVATE_RF_INTERFACE_FAILED(4),
    DEACTIVATE_RF_INTERFACE_FAILED(5),
    LC_MESSAGE_SEND_FAILED(6),
    LC_MESSAGE_TO_BACKEND_FAILED(7),
    PASSWORD_SEND_FAILED(8);

    private final int value;

    TelmerexMobileSdkError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
