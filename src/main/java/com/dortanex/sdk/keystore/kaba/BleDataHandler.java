package com.dortanex.sdk.keystore.kaba;

/**
 * Reads the lock's answer to the unlock LC message: byte 0 is the result (1 = access granted),
 * byte 1 the lock's error code (0 = none), byte 2 the battery status (0 ok, 1 low, 2 critical) and
 * bytes 3-4 the battery voltage in millivolts, big-endian. A shorter answer grants nothing.
 */
class BleDataHandler {

    private static final String[] BATTERY_STATUS = {"OK", "LOW", "CRITICAL"};

    private final byte[] data;

    BleDataHandler(byte[] data) {
        // Copied, so later changes to the caller's array do not alter the answer; null reads as an
        // empty answer.
        this.data = data == null ? new byte[0] : data.clone();
    }

    boolean isAccessGranted() {
        return data.length >= 2 && data[0] == 1 && data[1] == 0;
    }

    /** The lock's error code, or -1 when the answer carries none. */
    int getErrorCode() {
        // Masked to 0-255, so byte 0xFF gives 255 and -1 stays reserved for no code.
        return data.length >= 2 ? data[1] & 0xFF : -1;
    }

    String getBatteryStatus() {
        int status = data.length >= 3 ? data[2] & 0xFF : -1;
        return status >= 0 && status < BATTERY_STATUS.length ? BATTERY_STATUS[status] : "UNKNOWN";
    }

    String getBatteryVoltage() {
        // e.g. bytes 0x0C 0x1C give 3100 mV.
        return data.length >= 5 ? (((data[3] & 0xFF) << 8) | (data[4] & 0xFF)) + " mV" : "UNKNOWN";
    }
}
