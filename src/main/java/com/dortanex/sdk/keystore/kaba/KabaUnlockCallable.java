/*
 * Runs one unlock of a key through a KabaKeyHandler and blocks until the handler reports back.
 * call() makes a fresh UnlockResult, passes the key's third-party identifier and itself to the
 * handler, then yields in a loop until the unlock state leaves in-process or the thread is
 * interrupted. The two callbacks fill that shared result and set the state that releases the loop.
 */
package com.dortanex.sdk.keystore.kaba;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.keystore.AbstractUnlockCallable;
import com.dortanex.sdk.keystore.UnlockResult;
import com.dortanex.sdk.keystore.UnlockState;

public class KabaUnlockCallable extends AbstractUnlockCallable {

    private static final String TAG = "KabaUnlockCallable";
    private final KabaKeyHandler handler;

    public KabaUnlockCallable(Key.Data key, KabaKeyHandler kabaHandler) {
        this.key = key;
        this.handler = kabaHandler;
    }

    /**
     * Maps the native code to a Dortanex code and marks the unlock FAILED, which ends the wait loop
     * in call().
     */
    public void failingUnlock(String errorMessage, int nativeErrorCode) {
        unlockResult.setErrorCode(translateNativeErrorCodeToDortanexErrorCode(nativeErrorCode));
        unlockResult.setErrorMessage(errorMessage);

        setUnlockState(UnlockState.FAILED);
    }

    public void successfullyCommunicatedWithLock(Key.UnlockLogEvent.Metric metric, boolean accessGranted) {
        unlockResult.setMetric(metric);

        // true means the door did not reject the open operation.
        if (accessGranted) {
            setUnlockState(UnlockState.SUCCEEDED);
        }
        else {
            // A refusal by the lock is recorded under the fixed code 518, and the metric is kept
            // in both outcomes.
            unlockResult.setErrorCode(518);
            unlockResult.setErrorMessage("The unlock was actively rejected by the dorma kaba lock");
            setUnlockState(UnlockState.REJECTED);
        }
    }

    @Override
    public int translateNativeErrorCodeToDortanexErrorCode(int nativeErrorCode) {

        // Every branch returns 505, so the two listed codes and any other native code all map to
        // 505.
        if (TelmerexMobileSdkError.ACTIVATE_FILE_FAILED.getValue() == nativeErrorCode) {
            return 505;
        }
        else if (TelmerexMobileSdkError.GENERAL_ERROR.getValue() == nativeErrorCode) {
            return 505;
        }

        return 505;
    }

    @Override
    public UnlockResult call() throws Exception {

        String thirdPartyIdentifier = key.getThirdPartyIdentifier();
        // The result is created before handler.unlock so that callbacks, even ones fired during
        // that call, write into this run's result.
        unlockResult = new UnlockResult();
        handler.unlock(thirdPartyIdentifier, this);

        // This is a busy wait. On interrupt the result is returned with only what the callbacks
        // have set so far.
        while (!Thread.currentThread().isInterrupted() && isUnlockStateStillInProcess()) {
            Thread.yield();
        }

        unlockResult.setTimestamp(System.currentTimeMillis());
        return unlockResult;
    }


}
