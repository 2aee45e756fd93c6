/*
 * Maps integer system codes to access control system constants. fromInt scans the constants in
 * declaration order and returns the first match, so 2 gives Vostio and any unlisted code gives
 * SystemUnknown.
 */
package com.dortanex.sdk.keystore.assa.payloadhelper;

public enum AccessControlSystem {
    Visionline(1),
    Vostio(2),
    SystemUnknown(-1);

    private final int value;

    AccessControlSystem(int i) {
        this.value = i;
    }

    public static AccessControlSystem fromInt(int i) {
        AccessControlSystem result = SystemUnknown;
        for (AccessControlSystem system: AccessControlSystem.values()) {
            if (system.value == i)
            {
                result = system;
                break;
            }

        }
        return result;
    }
}
