/*
 * Decodes an integer data format code. fromInt scans the constants, stops at the first match and
 * falls back to Unknown, so 1 gives Standard and every other value, including -1, gives Unknown.
 */
package com.dortanex.sdk.keystore.assa.payloadhelper;

public enum ReaderResultDataFormat
{
    Standard(1),
    Unknown(-1);

    private final int value;

    ReaderResultDataFormat(int i) {
        this.value = i;
    }

    public static ReaderResultDataFormat fromInt(int i) {
        ReaderResultDataFormat result = Unknown;
        for (ReaderResultDataFormat format: ReaderResultDataFormat.values()) {
            if (format.value == i)
            {
                result = format;
                break;
            }

        }
        return result;
    }

}
