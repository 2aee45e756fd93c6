/*
 * Turns an integer unlock reason code into a constant. fromInt returns the first constant in
 * declaration order with that code, so 16 gives OpenedByStaffKey, 1 gives OpenedByGuestKey, and
 * unmatched codes give NotApplicable.
 */
package com.dortanex.sdk.keystore.assa.payloadhelper;

public enum UnlockReason {
    OpenedByGuestKey(1),
    OpenedByStaffKey(16),
    OpenedbySpecialKey(32),
    NotApplicable(1);

    private final int value;

    UnlockReason(int i) {
        this.value = i;
    }

    public static UnlockReason fromInt(int i) {
        UnlockReason result = NotApplicable;
        for (UnlockReason reason: UnlockReason.values()) {
            if (reason.value == i)
            {
                result = reason;
                break;
            }

        }
        return result;
    }
}
