/*
 * Converts an integer battery code into a status constant. fromInt returns the constant whose code
 * matches, so 1 gives Warning, while -1 or any code outside 0 to 2 gives NotApplicable.
 */
package com.dortanex.sdk.keystore.assa.payloadhelper;

public enum ReaderBatteryStatus {
    Good(0),
    Warning(1),
    Critical(2),
    NotApplicable(-1);

    private final int value;

    ReaderBatteryStatus(int i) {
        this.value = i;
    }

    public static ReaderBatteryStatus fromInt(int i) {
        ReaderBatteryStatus result = NotApplicable;
        for (ReaderBatteryStatus status: ReaderBatteryStatus.values()) {
            if (status.value == i)
            {
                result = status;
                break;
            }

        }
        return result;
    }
}
