package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;

/** Start and outcome of a synchronization with the backend. */
public interface TelmerexMobileSdkSynchronizeEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * Comes before backendSynchronizeDoneEvent.
     */
    void backendSynchronizeStartEvent();

    /**
     * Check status.isSuccess() before relying on the files.
     */
    void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus status);
}
