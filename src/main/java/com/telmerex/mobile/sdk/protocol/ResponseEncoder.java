package com.telmerex.mobile.sdk.protocol;

/** Tag-length-value fields of the card's responses: one tag byte, one length byte, the value. */
public final class ResponseEncoder {

    private ResponseEncoder() {
    }

    public static byte[] encodeBytes(int tag, byte[] value) {
        byte[] field = new byte[2 + value.length];
        field[0] = (byte) tag;
        // Only the low eight bits of the length are written: a 300-byte value is marked 44.
        field[1] = (byte) value.length;
        System.arraycopy(value, 0, field, 2, value.length);
        return field;
    }

    /** The value as four big-endian bytes. */
    public static byte[] encodeInt(int tag, int value) {
        // 0x01020304 is written as 01 02 03 04.
        return encodeBytes(tag, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }
}
