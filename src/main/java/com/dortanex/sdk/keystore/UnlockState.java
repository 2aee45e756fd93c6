package com.dortanex.sdk.keystore;

/**
 * Progress of one unlock attempt; the first three mean it is still going on.
 */
public enum UnlockState {
    NOT_STARTED,
    STARTED,
    LOCK_FOUND,
    /**
     * Only SUCCEEDED counts as an unlock; REJECTED and TIMEOUT are logged apart from other
     * failures.
     */
    SUCCEEDED,
    REJECTED,
    FAILED,
    TIMEOUT
}
