/*
 * Base for a blocking unlock attempt: callbacks set its state while the waiting thread polls it.
 */
package com.dortanex.sdk.keystore;

import com.dortanex.sdk.domain.Key;

import java.util.concurrent.Callable;

/**
 * A blocking unlock attempt: call() waits while isUnlockStateStillInProcess() and returns the result.
 */
public abstract class AbstractUnlockCallable implements Callable<UnlockResult> {
    protected Key.Data key;
    /**
     * Volatile, as is the state inside it, because setUnlockState may run on a callback thread
     * other than the one blocked in call().
     */
    protected volatile UnlockResult unlockResult = new UnlockResult();

    public void setUnlockState(UnlockState unlockState) {
        unlockResult.setUnlockState(unlockState);
    }

    /**
     * SUCCEEDED, REJECTED, FAILED and TIMEOUT end the wait; the caller then reads the result.
     */
    public boolean isUnlockStateStillInProcess() {
        switch (unlockResult.getUnlockState()) {
            case NOT_STARTED:
            case STARTED:
            case LOCK_FOUND:
                return true;
            default:
                return false;
        }
    }

    public abstract int translateNativeErrorCodeToDortanexErrorCode(int errorCode);
}
