package com.telmerex.mobile.sdk.api.types;

/** The deployment state of a file. */
public enum TelmerexNeonFileState {
    AVAILABLE,
    DEPLOY_IN_PROGRESS,
    DEPLOYED,
    REMOVE_IN_PROGRESS,
    REMOVED,
    REQUEST_ADD,
    REQUEST_REMOVE,
    /**
     * Also used for any internal state without a name.
     */
    REJECTED
}
