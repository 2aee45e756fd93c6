package com.dortanex.sdk.keystore;

import com.dortanex.sdk.domain.Key;

/**
 * Outcome of one unlock attempt. The state is read by the thread that waits for the attempt while
 * callbacks on other threads set it, and is set after the other fields.
 */
public class UnlockResult {
    /**
     * Volatile: a reader that sees a new state also sees the fields written before it, which is
     * why the state is set last.
     */
    private volatile UnlockState unlockState = UnlockState.NOT_STARTED;
    private int errorCode;
    private String errorMessage;
    private Key.UnlockLogEvent.Metric metric;
    /**
     * Creation time by default; AbstractUnlockHandler.execute overwrites it when the outcome is
     * delivered.
     */
    private long timestamp = System.currentTimeMillis();

    public UnlockState getUnlockState() {
        return unlockState;
    }

    public void setUnlockState(UnlockState unlockState) {
        this.unlockState = unlockState;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Key.UnlockLogEvent.Metric getMetric() {
        return metric;
    }

    public void setMetric(Key.UnlockLogEvent.Metric metric) {
        this.metric = metric;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
