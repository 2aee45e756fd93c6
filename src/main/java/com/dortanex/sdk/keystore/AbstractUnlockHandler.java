/*
 * Runs a vendor's blocking unlock attempt on a shared pool of daemon threads, hands the outcome to
 * the listener on the main thread, and then sends a one-event unlock log to the server. Subclasses
 * implement unlock and can pass an AbstractUnlockCallable to execute. createUnlockLogEvent turns
 * the result into the log event, with logState mapping the states and getErrorTypeFromErrorCode
 * mapping numeric codes.
 */
package com.dortanex.sdk.keystore;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.Door;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.ZDKErrorType;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Unlocks the keys of one lock vendor and reports each attempt to the listener and to the server's
 * unlock log.
 */
public abstract class AbstractUnlockHandler {
    private static final String TAG = AbstractUnlockHandler.class.getSimpleName();
    /**
     * Creates threads on demand and reuses idle ones; the threads are daemons, so a pending
     * attempt does not keep the process alive.
     */
    private static final Executor UNLOCKS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "dortanex-unlock");
        thread.setDaemon(true);
        return thread;
    });

    public abstract void unlock(Device.Data device, Key.Data key, com.dortanex.zdk.Key.OnUnlockListener listener);

    /**
     * Handlers that can open one door of a key among several take the door here.
     */
    public void unlock(Device.Data device, Key.Data key, Door door, com.dortanex.zdk.Key.OnUnlockListener listener) {
        // By default the door is ignored and the key's own unlock runs.
        unlock(device, key, listener);
    }

    public void stopUnlock(Device.Data device, Key.Data key) {
    }

    /**
     * Runs the blocking attempt on a worker thread; its outcome reaches the listener on the main
     * thread and is then logged.
     */
    protected void execute(final com.dortanex.zdk.Key.OnUnlockListener listener, final AbstractUnlockCallable callable, final Key.Data key) {
        // Bound to the main looper, so execute can be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        UNLOCKS.execute(() -> {
            UnlockResult result;
            try {
                result = callable.call();
            } catch (Exception e) {
                Log.e(TAG, "Unlock attempt failed", e);
                result = new UnlockResult();
                result.setErrorCode(505);
                result.setErrorMessage(e.getMessage());
                result.setUnlockState(UnlockState.FAILED);
            }
            final UnlockResult outcome = result;
            main.post(() -> {
                // Replaces the creation time with the delivery time; the log event reports it in
                // seconds.
                outcome.setTimestamp(System.currentTimeMillis());
                if (outcome.getUnlockState() == UnlockState.SUCCEEDED) {
                    listener.onUnlock();
                } else if (outcome.getUnlockState() == UnlockState.TIMEOUT) {
                    listener.onUnlockFailed(ZDKErrorType.TIME_OUT_ERROR);
                } else {
                    listener.onUnlockFailed(getErrorTypeFromErrorCode(outcome.getErrorCode()));
                }
                // Logged after the listener has returned, on the main thread.
                logUnlockAttempt(createUnlockLogEvent(outcome, key));
            });
        });
    }

    /**
     * The error type carrying this SDK error code (e.g. 518 is UNLOCK_REJECTED); codes without a
     * type of their own keep their number as name and code.
     */
    protected ErrorType getErrorTypeFromErrorCode(int errorCode) {
        // Matched as text: code 518 is compared with each type's code string "518".
        String code = String.valueOf(errorCode);
        for (ZDKErrorType type : ZDKErrorType.values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return ZDKErrorType.registerError(code, "Unlock failed with error code " + code);
    }

    protected Key.UnlockLogEvent createUnlockLogEvent(UnlockResult result, Key.Data key) {
        Key.UnlockLogEvent event = new Key.UnlockLogEvent();
        // A fresh id for each event, so every attempt is logged as its own unlock.
        event.setUnlockZuid(Utils.generateUnlockZuid().asHex());
        event.setKeyZuid(key.getId());
        event.setKeyType(key.getType().value);
        event.setState(logState(result.getUnlockState()).ordinal());
        // Milliseconds to whole seconds, e.g. 5999 becomes 5.
        event.setAckedAt(result.getTimestamp() / 1000);
        // The result's own metric object is reused, so its error code is overwritten here.
        Key.UnlockLogEvent.Metric metric = result.getMetric() != null ? result.getMetric() : new Key.UnlockLogEvent.Metric();
        metric.setErrorCode(result.getErrorCode());
        event.setMetric(metric);
        // Only the key's first door is logged; a key without doors leaves the door unset.
        if (key.getDoorIds().length > 0) {
            event.setDoorZuid(key.getDoorIds()[0]);
        }
        event.setDeviceZuid(Device.getDeviceId());
        event.setReason(Utils.ensureNotNull(result.getErrorMessage()));
        return event;
    }

    private static Key.UnlockLogEvent.LogUnlockState logState(UnlockState state) {
        // FAILED and the in-process states all log as ERROR.
        switch (state) {
            case SUCCEEDED:
                return Key.UnlockLogEvent.LogUnlockState.SUCCESS;
            case REJECTED:
                return Key.UnlockLogEvent.LogUnlockState.REJECTED;
            case TIMEOUT:
                return Key.UnlockLogEvent.LogUnlockState.EXPIRED;
            default:
                return Key.UnlockLogEvent.LogUnlockState.ERROR;
        }
    }

    protected void logUnlockAttempt(Key.UnlockLogEvent event) {
        ArrayList<Key.UnlockLogEvent> events = new ArrayList<>();
        events.add(event);
        // A failure to send is only logged locally, and the event is not sent again.
        Key.logUnlockAttempt(events).withErrorListener(error -> {
            Log.w(TAG, "Unlock log not sent: " + error.getMessage());
            return false;
        });
    }
}
