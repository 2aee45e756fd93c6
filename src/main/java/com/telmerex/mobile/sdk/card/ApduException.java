package com.telmerex.mobile.sdk.card;

/**
 * A refused APDU command: its status byte and, once the handler has built it, the ready error
 * response the reader gets.
 */
public class ApduException extends Exception {

    private final byte status;
    private final byte[] response;

    /**
     * The response stays null until a handler builds one.
     */
    public ApduException(byte status) {
        // Masking with 0xFF prints a status of 0xFF as 255 rather than -1.
        super("APDU refused with status " + (status & 0xFF));
        this.status = status;
        this.response = null;
    }

    /**
     * The status stored here is the one the response carries as its last byte.
     */
    public ApduException(byte command, byte status, byte[] response) {
        super("APDU command " + (command & 0xFF) + " refused with status " + (status & 0xFF));
        this.status = status;
        this.response = response;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getResponse() {
        return response;
    }
}
