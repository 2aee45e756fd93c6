package com.dortanex.zdk;

/**
 * A digital key of this device; unlock opens its door through the handler of the key's lock vendor.
 */
public interface Key {
    String getZuid();

    State getState();

    LockVendor getLockVendor();

    void unlock(OnUnlockListener listener);

    void stopUnlock();

    enum State {
        Created,
        Claimed,
        Active,
        Rejected,
        Revoked,
        Pending,
        Error
    }

    enum LockVendor {
        Dortanex,
        Kaba,
        Vingcard,
        Salto,
        Onity
    }

    interface OnUnlockListener {
        void onUnlock();

        void onUnlockFailed(ErrorType errorType);
    }
}
