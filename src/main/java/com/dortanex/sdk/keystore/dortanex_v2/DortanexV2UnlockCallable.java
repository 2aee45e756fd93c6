/*
 * Performs an online unlock of one door of a key. call() sends an unlock request, and a Handler
 * then polls the unlock status every 200 ms until the status is no longer pending or 20 polls have
 * run. Meanwhile call() spins on its own thread until the shared unlockResult leaves the
 * in-process state. After call() creates unlockResult, only the listeners write to it, so it must
 * exist before the request goes out.
 */
package com.dortanex.sdk.keystore.dortanex_v2;

import android.os.Handler;
import android.util.Log;

import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.domain.DortanexKeyV2;
import com.dortanex.sdk.keystore.AbstractUnlockCallable;
import com.dortanex.sdk.keystore.UnlockResult;
import com.dortanex.sdk.keystore.UnlockState;
import com.dortanex.zdk.Door;

public class DortanexV2UnlockCallable extends AbstractUnlockCallable {

    private static final String TAG = DortanexV2UnlockCallable.class.getSimpleName();
    private static final int POLL_INTERVAL_MS = 200;
    private static final int MAX_POLL_ATTEMPTS = 20;
    /**
     * Created with no arguments, so the poll callbacks run on the Looper of the thread that
     * constructs this callable.
     */
    private Handler pollHandler = new Handler();
    /**
     * Optional; when it is null or not found among the key's door ids, the first door is unlocked.
     */
    private Door door;


    public DortanexV2UnlockCallable(Key.Data key) {
        this.key = key;
    }

    public DortanexV2UnlockCallable(Key.Data key, Door door) {
        this(key);
        this.door = door;
    }

    private void pollForUnlockResult(int numAttempt, String keyId, String unlockId) {
        // Attempts start at 1, so 20 polls run, each delayed 200 ms; the call with attempt 21 ends
        // with TIMEOUT after roughly 4 seconds plus request time.
        if (numAttempt > MAX_POLL_ATTEMPTS) {
            // Removing all callbacks drops any poll still queued on this handler.
            pollHandler.removeCallbacksAndMessages(null);
            unlockResult.setErrorMessage("Reached maximum unlock poll attempts");
            setUnlockState(UnlockState.TIMEOUT);
            return;
        }
        pollHandler.postDelayed(() -> {
            DortanexKeyV2.getUnlockStatus(keyId, unlockId)
                    .withErrorListener(err -> {
                        pollHandler.removeCallbacksAndMessages(null);
                        unlockResult.setErrorMessage(err.getMessage());
                        unlockResult.setErrorCode(505);
                        setUnlockState(UnlockState.FAILED);
                        return false;
                    })
                    .withSuccessListener(unlockStatusResponse -> {
                        // Pending schedules another poll; any other status is final.
                        if (unlockStatusResponse.status != DortanexKeyV2.Status.pending) {
                            pollHandler.removeCallbacksAndMessages(null);
                            if (unlockStatusResponse.status == DortanexKeyV2.Status.success) {
                                setUnlockState(UnlockState.SUCCEEDED);
                            } else {
                                unlockResult.setUnlockState(UnlockState.FAILED);
                                // translateNativeErrorCodeToDortanexErrorCode returns 505 for
                                // every input, so the ordinal passed in does not change the code.
                                unlockResult.setErrorCode(translateNativeErrorCodeToDortanexErrorCode(unlockStatusResponse.status.ordinal()));
                                unlockResult.setErrorMessage(unlockStatusResponse.status.name() + ": " + unlockStatusResponse.getOpenpayload().getError());
                            }
                        } else {
                            // The recursion only schedules the next delayed poll and does not
                            // block.
                            pollForUnlockResult(numAttempt + 1, keyId, unlockId);
                        }
                        return false;
                    });

        }, POLL_INTERVAL_MS);
    }

    @Override
    public UnlockResult call() throws Exception {
        // Defaults to the first door; the key must list at least one door id or the array access
        // throws.
        int doorIndex = 0;
        if (door != null) {
            for (int i = 0; i < key.getDoorIds().length; i++) {
                if (key.getDoorIds()[i].equals(door.getZuid())) {
                    doorIndex = i;
                    break;
                }
            }
        }

        unlockResult = new UnlockResult();
        DortanexKeyV2.unlock(key.getId(), key.getDoorIds()[doorIndex])
                .withErrorListener(error -> {
                    unlockResult.setErrorMessage(error.getMessage());
                    unlockResult.setMetric(new Key.UnlockLogEvent.Metric());
                    unlockResult.setErrorCode(505);
                    unlockResult.setUnlockState(UnlockState.FAILED);
                    return false;
                })
                .withSuccessListener(unlockResponse -> {
                    // STARTED is recorded once the request is accepted, and polling begins at
                    // attempt 1.
                    setUnlockState(UnlockState.STARTED);
                    pollForUnlockResult(1, key.getId(), unlockResponse.unlock_id);
                    return false;
                });

        // Busy-waits, yielding each pass, until a listener moves the state out of the in-process
        // set or the thread is interrupted.
        while (!Thread.currentThread().isInterrupted() && isUnlockStateStillInProcess()) {
            Thread.yield();
        }

        Log.i(TAG, "Unlock state is " + unlockResult.getUnlockState());

        return unlockResult;
    }

    @Override
    public int translateNativeErrorCodeToDortanexErrorCode(int errorCode) {
        return 505;
    }
}
