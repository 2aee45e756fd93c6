package com.telmerex.mobile.sdk.util;

public final class ByteUtils {

    private ByteUtils() {
    }

    /** The big-endian int of four bytes. */
    public static int toInt(byte[] bytes) {
        // Bytes 01 02 03 04 give 0x01020304; masking with 0xFF stops sign extension.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
}
