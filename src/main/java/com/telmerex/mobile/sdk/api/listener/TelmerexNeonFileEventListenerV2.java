package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;

/** Changes of the device's files: a file changed by a synchronization, outcomes of add and remove requests. */
public interface TelmerexNeonFileEventListenerV2 extends TelmerexMobileSdkBaseEventListener {

    /**
     * The file as the synchronization left it.
     */
    void backendFileChangedEvent(TelmerexNeonFile file);

    /**
     * Outcome of requestAddFile.
     */
    void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus status);

    /**
     * Outcome of requestRemoveFile.
     */
    void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus status);
}
